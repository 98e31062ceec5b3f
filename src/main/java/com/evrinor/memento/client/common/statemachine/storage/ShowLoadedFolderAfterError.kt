/*
 * Re-shows a storage's already loaded folder tree in list view by sending
 * UserSelectedFolderForListView to superMachine.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.showLoadedFolderAfterError(
    substate: UserFileStorageState,
    storageId: String,
    exception: Exception
) {
    superMachine.process(
        UserSelectedFolderForListView(
            substate.loadedFoldersMap[storageId]!!
        )
    )
}
