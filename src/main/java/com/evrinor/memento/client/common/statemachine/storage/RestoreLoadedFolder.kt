/*
 * Handles a failed refresh by reporting this storage's already loaded folder to the parent machine
 * as a RefreshFolderSuccess.
 */
package com.evrinor.memento.client.common.statemachine.storage

class RestoreLoadedFolder(
    private val subMachine: UserFileStorageSubMachine,
    private val storageId: String,
    private val substate: UserFileStorageState,
) : suspend (Exception) -> Unit {

    override suspend operator fun invoke(exception: Exception) {
        // The exception is ignored; a loaded folder must exist for storageId.
        subMachine.superMachine.process(
            RefreshFolderSuccess(
                storageId,
                substate.loadedFoldersMapForListView[storageId]!!
            )
        )

    }
}
