/*
 * Pairs a source item with a target item; unlike FoldersWithSameName, both are non-null here.
 */
package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

data class MultipleItemsInTargetFolderWithSameName(
    val source: MementoFileItem,
    val target: MementoFileItem,
) : FileOperationProblem
