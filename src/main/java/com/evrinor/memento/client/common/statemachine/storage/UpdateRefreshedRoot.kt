/*
 * Replaces a root node inside its storage's loaded folder entry with a refreshed copy and reports
 * the result to the super machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.updateRefreshedRoot(
    refreshedRoot: PresentableFileItemNode,
    substate: UserFileStorageState,
    root: PresentableFileItemNode
) {
    // The storage is chosen from the refreshed node's controller id, so refreshedRoot and root
    // must belong to the same storage.
    val refreshedRootStorageId = refreshedRoot.mementoFileItem.storageControllerId
    val folderMap = substate.loadedFoldersMap[refreshedRootStorageId]
        ?: throw RuntimeException("Accessing storage controller that was not loaded $refreshedRootStorageId")
    // The lambda returns refreshedRoot as the replacement for root; a null result means root was
    // not found, which aborts before anything is sent.
    val updatedFolderMap = folderMap.updateNode(root) { refreshedRoot }
        ?: throw RuntimeException("Couldn't find file item storage controller $refreshedRootStorageId file item ${refreshedRoot.mementoFileItem}")
    superMachine.process(
        RefreshRootSuccess(
            refreshedRootStorageId,
            updatedFolderMap
        )
    )
}
