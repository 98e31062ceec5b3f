/*
 * Sorts file item nodes by their item's lastTouched value, oldest first.
 */
package com.evrinor.memento.client.common.statemachine.storage

class LastTouchedComparator2() : Comparator<PresentableFileItemNode> {
    override fun compare(a: PresentableFileItemNode, b: PresentableFileItemNode): Int {
        // compareValues puts a null lastTouched before any non-null value.
        return compareValues(a.mementoFileItem.lastTouched, b.mementoFileItem.lastTouched)
    }
}
