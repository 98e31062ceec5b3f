/*
 * Describes a clash between a source item and a same-named target item, which may be null.
 */
package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

/**
 * The operation type defaults to transfer when not given.
 */
data class FoldersWithSameName(
    val source: MementoFileItem,
    val target: MementoFileItem?,
    val operationType: FileOperationType = FileOperationType.TRANSFER
) : FileOperationProblem
