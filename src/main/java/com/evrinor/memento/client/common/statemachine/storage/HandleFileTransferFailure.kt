/*
 * Reports a failed file transfer to the parent machine after stopping the keepalive. A network
 * exception sends PauseOperation for the operation id, and any other error sends MoveFailure or
 * CopyFailure, chosen by isMove.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.memento.client.common.util.KeepaliveUtil

internal suspend fun UserFileStorageSubMachine.handleFileTransferFailure(throwable: Throwable, operationId: UInt, isMove: Boolean) {
    logger.debug("Transfer reported copy file failure! $operationId")
    // Runs on both paths, before any event is sent to the parent machine.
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
            // A null exception message is sent as the reason "Unknown failure".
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
