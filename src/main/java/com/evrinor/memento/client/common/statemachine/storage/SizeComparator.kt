/*
 * Sorts file item nodes by file size in ascending order.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile

class SizeComparator() : Comparator<PresentableFileItemNode> {
    override fun compare(a: PresentableFileItemNode, b: PresentableFileItemNode): Int {
        // Items that are not MementoFile get a null size, and compareValues puts them before every
        // file.
        val sizeA = (a.mementoFileItem as? MementoFile)?.size
        val sizeB = (b.mementoFileItem as? MementoFile)?.size
        return compareValues(sizeA, sizeB)
    }
}
