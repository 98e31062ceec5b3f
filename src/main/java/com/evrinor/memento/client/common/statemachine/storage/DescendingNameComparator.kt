/*
 * Sorts file item nodes by name in reverse order, using the supplied string comparator.
 */
package com.evrinor.memento.client.common.statemachine.storage

class DescendingNameComparator(
    val comparator: Comparator<String>
) : Comparator<PresentableFileItemNode> {
    override fun compare(a: PresentableFileItemNode, b: PresentableFileItemNode): Int {
        // Passing b before a reverses the supplied comparator's order.
        return comparator.compare(b.mementoFileItem.name, a.mementoFileItem.name)
    }
}
