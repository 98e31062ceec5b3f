/*
 * Serializable FileTransferValidationAction that carries an unsigned operation identifier together
 * with a single TransferProblemsAndSolutions value.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class FileTransferTransferValidationFailure(val operationId: UInt, val transferProblemsAndSolutions: TransferProblemsAndSolutions) : FileTransferValidationAction()
