package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

/**
 * Two files would have the same name in one folder; source and target as in
 * FileAndFolderWithSameName.
 */
data class FilesWithSameName(
    val source: MementoFileItem,
    val target: MementoFileItem?,
    val operationType: FileOperationType = FileOperationType.TRANSFER
) : FileOperationProblem
