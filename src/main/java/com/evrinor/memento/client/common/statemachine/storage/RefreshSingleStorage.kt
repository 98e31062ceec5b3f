package com.evrinor.memento.client.common.statemachine.storage

/**
 * The action must be a UserRefreshedSingleStorage; any other action fails the cast with
 * ClassCastException.
 */
suspend fun UserFileStorageSubMachine.refreshSingleStorage(
    action: FileStorageAction,
    storageId: String,
    substate: UserFileStorageState,
    folder: PresentableFileItemNode
) {
    handleTokenExceptions(
        action = action as UserRefreshedSingleStorage,
        operationId = null,
        onFailure = {
            refreshNode(storageId, substate)
        },
        onSuccess = {
            refreshError(storageId)
        },
        operation = {
            refreshFallback(substate, storageId, folder)
        }
    )
}
