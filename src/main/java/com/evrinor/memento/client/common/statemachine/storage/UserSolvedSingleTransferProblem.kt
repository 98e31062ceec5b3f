/*
 * Records which solution the user picked for one problem in one file transfer, as a serializable
 * validation action.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileTransferSolution
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer covering the transfer ID, problem ID and chosen
 * solution.
 */
@Serializable
data class UserSolvedSingleTransferProblem(val transferId: UInt, val problemId: UInt, val solutionEnum: FileTransferSolution): FileTransferValidationAction()
