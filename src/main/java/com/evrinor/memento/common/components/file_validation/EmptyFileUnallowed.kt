package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

/**
 * The target storage cannot take this empty file.
 */
data class EmptyFileUnallowed(
    val source: MementoFileItem,
) : FileOperationProblem
