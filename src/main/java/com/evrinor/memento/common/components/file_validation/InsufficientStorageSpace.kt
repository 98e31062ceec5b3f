/*
 * Carries the target's free space and the required size, both as unsigned longs.
 */
package com.evrinor.memento.common.components.file_validation

data class InsufficientStorageSpace(
    val targetFreeSpaceSize: ULong,
    val requiredSize:ULong
) : FileOperationProblem
