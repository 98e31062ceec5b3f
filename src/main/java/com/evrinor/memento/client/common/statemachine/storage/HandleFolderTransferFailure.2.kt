/*
 * Reports a failed folder transfer to the parent machine as the file handler does: a network
 * exception pauses the operation by id, and any other error becomes MoveFailure or CopyFailure by
 * isMove.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.memento.client.common.util.KeepaliveUtil

internal suspend fun UserFileStorageSubMachine.handleFolderTransferFailure(throwable: Throwable, operationId: UInt, isMove: Boolean) {
    logger.debug("Transfer folder failed $throwable")
    // Stopped before the when, so it runs whether the operation is paused or failed.
    KeepaliveUtil.stopKeepalive()

    when (throwable) {
        is CommonClientException.NetworkException -> {
            superMachine.process(
                PauseOperation(
                    operationId = operationId
                )
            )
        }
        else -> {
            // Either failure event falls back to "Unknown failure" when the exception has no
            // message.
            if (isMove) {
                superMachine.process(
                    MoveFailure(
                        reason = throwable.message ?: "Unknown failure",
                        operationId = operationId
                    )
                )
            } else {
                superMachine.process(
                    CopyFailure(
                        reason = throwable.message ?: "Unknown failure",
                        operationId = operationId
                    )
                )
            }

        }
    }

}
