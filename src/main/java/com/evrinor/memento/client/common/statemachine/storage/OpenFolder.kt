/*
 * Loads the children of an opened folder, splices that folder into its storage's loaded tree and
 * reports the new tree to the super machine. The operation clears isLoading on the loaded folder,
 * and onSuccess looks up its storage by storageControllerId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.Action

@Suppress("USELESS_CAST")
suspend fun UserFileStorageSubMachine.openFolder(
    action: FileStorageAction,
    substate: UserFileStorageState
) {
    // onSuccess throws if loadedFoldersActionMap has no entry for the item's storage controller.
    handleTokenExceptions(
        action = action as UserOpenedActionFolder,
        operationId = null,
        onSuccess = {
            val storageId = it.mementoFileItem.storageControllerId
            val storageFileActionList = (substate.loadedFoldersActionMap[storageId]
                ?: throw RuntimeException("Accessing storage controller that was not loaded $storageId"))

            // Replace the opened folder in the storage tree with the freshly loaded one
            val updatedStorageTree = storageFileActionList.updateNode(
                (action as UserOpenedActionFolder).folder
            ) {_ ->  it }

            if (updatedStorageTree != null) {
                // Only the one changed storage is sent, as a single id and tree pair.
                superMachine.process(
                    UserOpenedActionFolderSuccess(listOf(Pair(storageId, updatedStorageTree))) as Action
                )
            } else {
                // The code treats a null from updateNode as the folder not being found in that
                // storage's tree.
                throw RuntimeException("Couldn't find file item storage controller $storageId file item ${(action as UserOpenedActionFolder).folder}")
            }
        },
        operation = {
            val folderWithChildren = (action as UserOpenedActionFolder).folder.loadChildren().copy(
                isLoading = false
            )
            folderWithChildren
        }
    )
}
