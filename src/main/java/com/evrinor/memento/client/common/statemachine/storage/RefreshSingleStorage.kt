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
        triggeringAction = action as UserRefreshedSingleStorage,
        configureJobLifecycle = null,
        reportFailure = {
            refreshNode(storageId, substate)
        },
        reportSuccess = {
            refreshError(storageId)
        },
        operation = {
            refreshFallback(substate, storageId, folder)
        }
    )
}
