/*
 * Reports a finished deletion to the super machine as a DeletionSuccess tagged with the operation
 * id; the action must be a UserRequestedFileDeletion.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.Action

suspend fun UserFileStorageSubMachine.reportDeletionSuccess(
    operationId: UInt,
    action: FileStorageAction
) {
    superMachine.process(
        @Suppress("USELESS_CAST")
        DeletionSuccess(
            operationId = operationId,
            deletedItem = (action as UserRequestedFileDeletion).fileItem
        )
            as Action
    )
}
