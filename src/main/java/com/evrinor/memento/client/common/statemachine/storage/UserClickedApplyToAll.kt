/*
 * Serializable FileTransferValidationAction subtype that pairs a transfer id with one
 * FileTransferSolution value.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileTransferSolution
import kotlinx.serialization.Serializable

@Serializable
data class UserClickedApplyToAll(
    val transferId: UInt,
    val solutionEnum: FileTransferSolution,
) : FileTransferValidationAction()
