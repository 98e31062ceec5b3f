package com.evrinor.memento.common.components.file_validation

/**
 * A reason why a transfer, a new folder or a rename cannot go ahead as asked. Sealed, so a when
 * over the problems is exhaustive.
 */
sealed interface FileOperationProblem
