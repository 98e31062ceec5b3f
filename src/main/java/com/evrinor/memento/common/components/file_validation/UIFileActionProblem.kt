package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

/**
 * A transfer problem as the user sees it, with the solution once the user picked one.
 */
@Serializable
data class UIFileActionProblem(
    val problemId: UInt,
    val sourceFileItem: MementoFileItem?,
    val targetFileItem: MementoFileItem?,
    val problemType: FileTransferProblem,
    val problemSolution: FileTransferSolution? = null,
    val description: String = "",
)
