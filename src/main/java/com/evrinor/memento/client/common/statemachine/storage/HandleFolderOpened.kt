package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.handleFolderOpened(
    action: FileStorageAction,
    substate: UserFileStorageState
) {
    // action must be a UserOpenedFolder, or the cast throws. On retry, the storage's current
    // folder map is re-sent unchanged, so that storage must already be loaded.
    handleTokenExceptions(
        action as UserOpenedFolder,
        null,
        onFailure = { _ ->
            val storageId = (action as UserOpenedFolder).folder.mementoFileItem.storageControllerId
            superMachine.process(
                RefreshRootSuccess(
                    storageId,
                    substate.loadedFoldersMap[storageId]!!
                )
            )
        },
        operation = {
            (action as UserOpenedFolder).folder
                .loadChildren()
                .copy(isExpanded = false, hasChildren = true)
        }
    )
}
