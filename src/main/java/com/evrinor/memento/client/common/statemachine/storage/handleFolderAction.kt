/*
 * Opens a folder in a storage's list view: handleTokenExceptions runs loadAndSortFolder, passing
 * its sorted node to handleFolderListSuccess and any failure to showLoadedFolderAfterError.
 */
package com.evrinor.memento.client.common.statemachine.storage

suspend fun UserFileStorageSubMachine.handleFolderAction(
    action: FileStorageAction,
    substate: UserFileStorageState,
    id: String
) {
    // Unchecked cast: any action other than UserSelectedFolderForListView throws
    // ClassCastException here.
    action as UserSelectedFolderForListView
    handleTokenExceptions(
        action,
        null,
        onFailure = {
            showLoadedFolderAfterError(substate, id, it)
        },
        onSuccess = { loadedFolder ->
            handleFolderListSuccess(substate, id, loadedFolder)
        },
        operation = {
            loadAndSortFolder(action, substate, id)
        }
    )
}
