/*
 * Runs once an opened folder's children are loaded. It replaces that folder's node in the loaded
 * tree for its storage controller, then starts watching the folder for changes if it has a
 * controller. Finally it sends the updated tree to the super machine as UserOpenedFolderSuccess.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder

/**
 * Throws a RuntimeException if the storage has no loaded map, or if updateNode returns null
 * because it could not find the folder. The casts throw if the action is not UserOpenedFolder or
 * the item is not a MementoFolder. The watch is registered before success is processed.
 */
fun folderOpenedAction(
    substate: UserFileStorageState,
    action: FileStorageAction,
    subMachine: UserFileStorageSubMachine
): suspend (PresentableFileItemNode) -> Unit = { folderWithChildren: PresentableFileItemNode ->
    val storageId = folderWithChildren.mementoFileItem.storageControllerId
    val folderMap = substate.loadedFoldersMap[storageId]
        ?: throw RuntimeException("Accessing storage controller that was not loaded $storageId")
    val newFolderMap = folderMap.updateNode(
        (action as UserOpenedFolder).folder,
        keepFolderWithChildren(folderWithChildren)

    ) ?: throw RuntimeException("Couldn't find file item storage controller $storageId file item ${action.folder}")
    val mFolder = action.folder.mementoFileItem as MementoFolder

    (action.folder.mementoFileItem as MementoFolder).storageController?.let { storageController ->
        storageController.watchFolderForChanges(
            mFolder,
            subMachine.folderUpdatedAction(
                mFolder, storageController
            )
        )
    }
    subMachine.superMachine.process(UserOpenedFolderSuccess(
        listOf(
            Pair(
                storageId,
                newFolderMap
            )
        )
    ))

}
