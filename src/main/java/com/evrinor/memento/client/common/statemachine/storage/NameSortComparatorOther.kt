/*
 * Sorts file item nodes by item name using natural String ordering, which is case-sensitive.
 */
package com.evrinor.memento.client.common.statemachine.storage

class NameSortComparatorOther() : Comparator<PresentableFileItemNode> {
    override fun compare(a: PresentableFileItemNode, b: PresentableFileItemNode): Int {
        return compareValues(a.mementoFileItem.name, b.mementoFileItem.name)
    }
}
