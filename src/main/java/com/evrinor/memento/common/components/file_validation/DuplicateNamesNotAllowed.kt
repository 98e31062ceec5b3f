package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

/**
 * Another item to transfer into the same folder has exactly this item's name.
 */
data class DuplicateNamesNotAllowed(
    val fileItem: MementoFileItem,
) : FileOperationProblem
