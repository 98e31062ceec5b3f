/*
 * Serializable FileTransferValidationAction that pairs an unsigned operation identifier with the
 * list of UIFileActionProblem entries reported for it.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import kotlinx.serialization.Serializable

@Serializable
data class FileTransferSourceValidationFailure(val operationId: UInt, val failureList: List<UIFileActionProblem>) : FileTransferValidationAction()
