package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile

import java.util.Comparator

import kotlin.comparisons.compareValues

class FileSizeComparator<T>: Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Items that are not files have no size and compare as null
        val aName = (a as PresentableFileItemNode).mementoFileItem as? MementoFile
        val bName = (b as PresentableFileItemNode).mementoFileItem as? MementoFile
        // compareValues puts null first, so items that are not MementoFile sort before every file
        // in ascending order.
        return compareValues(aName?.size, bName?.size)
    }
}
