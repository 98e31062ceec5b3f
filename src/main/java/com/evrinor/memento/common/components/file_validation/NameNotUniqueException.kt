/*
 * Groups file operation problems under one name as a RuleException, not a FileOperationProblem.
 */
package com.evrinor.memento.common.components.file_validation

data class NameNotUniqueException(
    val name: String,
    val exceptions: List<FileOperationProblem>,
) : RuleException()
