/*
 * Reports a failed deletion to the super machine as a DeletionFailure for the attempted item.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.Action

suspend fun UserFileStorageSubMachine.reportDeletionFailure(
    operationId: UInt,
    action: FileStorageAction,
    exception: Exception
) {
    // The action must be a UserRequestedFileDeletion; any other type throws ClassCastException
    // before anything reaches the super machine.
    superMachine.process(
        @Suppress("USELESS_CAST")
        DeletionFailure(
            operationId = operationId,
            fileDeletionAttempt = (action as UserRequestedFileDeletion).fileItem,
            reason = exception.message ?: "Unknown reason"
        )
            as Action
    )
}
