/*
 * Compares two file item nodes by item name and returns the injected comparator's result
 * unchanged; both arguments must be PresentableFileItemNode instances.
 */
package com.evrinor.memento.client.common.statemachine.storage

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
class NameComparator3<T>(private val comparator: Comparator<in String>): Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aName = (a as PresentableFileItemNode).mementoFileItem.name
        val bName = (b as PresentableFileItemNode).mementoFileItem.name
        return comparator.compare(aName, bName)
    }
}
