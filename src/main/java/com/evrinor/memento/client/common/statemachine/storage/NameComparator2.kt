/*
 * Sorts file item nodes by their items' names; the supplied string comparator alone decides the
 * order, so passing a reversed one reverses the sort.
 */
package com.evrinor.memento.client.common.statemachine.storage

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
internal class NameComparator2<T>(private val comparator: Comparator<in String>): Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aName = (a as PresentableFileItemNode).mementoFileItem.name
        val bName = (b as PresentableFileItemNode).mementoFileItem.name
        return comparator.compare(aName, bName)
    }
}
