/*
 * Serializable file-transfer validation action that pairs a transfer id with the
 * FileTransferSolution chosen for that transfer, so the choice can be passed on as one value.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.FileTransferSolution

import kotlinx.serialization.Serializable

@Serializable
data class UserSolvedMultipleTransferProblems(
                                        val transferId: UInt,
                                        val solutionEnum: FileTransferSolution) : FileTransferValidationAction()
