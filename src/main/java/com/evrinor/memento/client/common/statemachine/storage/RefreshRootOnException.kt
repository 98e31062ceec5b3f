/*
 * Re-sends the storage's currently loaded entry as RefreshRootSuccess, leaving state unchanged.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.refreshRootOnException(
    storageId: String,
    substate: UserFileStorageState,
    exception: Exception
) {
    // The !! throws if this storage was never loaded.
    val folder = substate.loadedFoldersMap[storageId]!!
    superMachine.process(
        RefreshRootSuccess(
            storageId,
            folder
        )
    )
}
