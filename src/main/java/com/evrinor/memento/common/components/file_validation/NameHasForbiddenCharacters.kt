/*
 * Holds a file item with a list of forbidden characters, each kept as a string.
 */
package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

data class NameHasForbiddenCharacters(
    val fileItem: MementoFileItem,
    val forbiddenCharacters: List<String>,
) : FileOperationProblem
