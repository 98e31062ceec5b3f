package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

/**
 * Another item's name differs from this one's only in capitalisation, which the storage does not
 * tell apart.
 */
data class SameNameDifferentCapitalisationNotAllowed(
    val fileItem: MementoFileItem,
    val operationType: FileOperationType = FileOperationType.TRANSFER
) : FileOperationProblem
