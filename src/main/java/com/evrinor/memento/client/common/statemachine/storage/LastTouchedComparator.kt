/*
 * Orders file item nodes by their item's lastTouched value; compareValues ranks a null value
 * before any non-null one.
 */
package com.evrinor.memento.client.common.statemachine.storage

import java.util.Comparator

import kotlin.comparisons.compareValues

class LastTouchedComparator<T>: Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as PresentableFileItemNode)?.mementoFileItem?.lastTouched, (b as PresentableFileItemNode)?.mementoFileItem?.lastTouched)
    }
}
