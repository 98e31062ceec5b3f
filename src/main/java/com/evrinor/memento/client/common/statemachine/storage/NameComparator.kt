/*
 * Orders file item nodes by item name with the injected string comparator; any element that is not
 * a PresentableFileItemNode makes the cast throw.
 */
package com.evrinor.memento.client.common.statemachine.storage

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
internal class NameComparator<T>(private val comparator: Comparator<in String>): Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aName = (a as PresentableFileItemNode).mementoFileItem.name
        return comparator.compare(aName, (b as PresentableFileItemNode).mementoFileItem.name)
    }
}
