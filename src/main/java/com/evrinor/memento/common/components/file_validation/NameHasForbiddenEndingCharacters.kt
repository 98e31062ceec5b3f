/*
 * Same shape as NameHasForbiddenCharacters, but the list holds forbidden ending characters for the
 * item.
 */
package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

data class NameHasForbiddenEndingCharacters(
    val fileItem: MementoFileItem,
    val forbiddenEndingCharacters: List<String>,
) : FileOperationProblem
