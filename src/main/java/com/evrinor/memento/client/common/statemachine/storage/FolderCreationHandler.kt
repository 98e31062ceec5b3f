/*
 * Connects a folder creation request to handleTokenExceptions. It pairs the deferred create
 * operation with success and failure callbacks that both carry the same operationId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.coroutines.CoroutineScope

/**
 * The cast throws for any action that is not a UserRequestedFolderCreation.
 */
fun folderCreationHandler(
    action: FileStorageAction,
    operationId: UInt
): suspend UserFileStorageSubMachine.(CoroutineScope) -> Unit =
    { scope: CoroutineScope ->
        handleTokenExceptions(
            action = action as UserRequestedFolderCreation,
            operationId = operationId,
            onFailure = { handleFolderCreationFailure(it, operationId, action) },
            onSuccess = onFolderCreated(operationId),
            operation = createFolderOperation(action),
        )
    }
