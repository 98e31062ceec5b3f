package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

/**
 * A file and a folder would have the same name in one folder. For a transfer, source is the item
 * transferred and target the item already there; for a new folder or a rename, source is the item
 * already there and target the item renamed (null for a new folder).
 */
data class FileAndFolderWithSameName(
    val source: MementoFileItem,
    val target: MementoFileItem?,
    val operationType: FileOperationType = FileOperationType.TRANSFER
) : FileOperationProblem
