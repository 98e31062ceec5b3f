/*
 * Sorts file item nodes by their item's name in ascending order, leaving the string comparison to
 * the supplied comparator.
 */
package com.evrinor.memento.client.common.statemachine.storage

class NameComparator4(
    val comparator: Comparator<String>
) : Comparator<PresentableFileItemNode> {
    override fun compare(a: PresentableFileItemNode, b: PresentableFileItemNode): Int {
        return comparator.compare(a.mementoFileItem.name, b.mementoFileItem.name)
    }
}
