package com.evrinor.memento.common.components.file_validation

/**
 * The name breaks the naming rules of the storage: forbidden characters, endings or names.
 */
data class FileNameProblemException(
    val exceptions: List<FileOperationProblem>,
) : RuleException()
