/*
 * Refreshes one storage folder through handleTokenExceptions. SortedFolderChildren builds the
 * result, ProcessRefreshedFolder receives it on success, and RestoreLoadedFolder receives the
 * failure.
 */
package com.evrinor.memento.client.common.statemachine.storage

suspend fun UserFileStorageSubMachine.refreshSingleStorage(
    action: FileStorageAction,
    storageId: String,
    substate: UserFileStorageState,
    folder: PresentableFileItemNode
) {
    // The action must be a UserRefreshedSingleStorage, or the cast throws.
    handleTokenExceptions(
        action = action as UserRefreshedSingleStorage,
        operationId = null,
        onFailure = {
            RestoreLoadedFolder(this, storageId, substate)(it)
        },
        onSuccess = {
            ProcessRefreshedFolder(this, storageId)(it)
        },
        operation = {
            SortedFolderChildren(substate, storageId, folder)()
        }
    )
}
