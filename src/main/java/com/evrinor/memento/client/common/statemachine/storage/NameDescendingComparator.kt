/*
 * Orders file item nodes by item name from last to first under the supplied comparator, so names
 * a, b, c sort as c, b, a with natural string order.
 */
package com.evrinor.memento.client.common.statemachine.storage

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
class NameDescendingComparator<T>(private val comparator: Comparator<in String>): Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val bName = (b as PresentableFileItemNode).mementoFileItem.name
        val aName = (a as PresentableFileItemNode).mementoFileItem.name
        // Swapped arguments give descending order
        return comparator.compare(bName, aName)
    }
}
