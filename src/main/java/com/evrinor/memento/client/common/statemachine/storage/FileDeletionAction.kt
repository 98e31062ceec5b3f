/*
 * Deletes a file item through handleTokenExceptions, reporting failure or success with the
 * operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.runFileDeletion(fileStorageAction: FileStorageAction, operationId: UInt) {
    // The cast throws unless the action is a UserRequestedFileDeletion; the last lambda deletes.
    handleTokenExceptions(
        fileStorageAction as UserRequestedFileDeletion,
        operationId,
        { reportDeletionFailure(operationId, fileStorageAction, it) },
        { _: Unit -> reportDeletionSuccess(operationId, fileStorageAction) },
        { deleteFileItem(fileStorageAction) },
    )
}
