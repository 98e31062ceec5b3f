/*
 * Holds a file item, a forbidden-name list and a message; the list comes first, unlike sibling
 * types.
 */
package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

data class NameIsForbidden(
    val forbiddenNames: List<String>,
    val fileItem: MementoFileItem,
    val message: String
) : FileOperationProblem
