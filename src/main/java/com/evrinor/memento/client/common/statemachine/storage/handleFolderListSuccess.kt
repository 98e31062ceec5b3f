package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder

suspend fun UserFileStorageSubMachine.handleFolderListSuccess(
    substate: UserFileStorageState,
    id: String,
    folderWithSortedChildren: PresentableFileItemNode
) {
    // The folder shown is watched as the tree's opened folders are; the folder left is no longer
    // watched, unless the tree has it open.
    val folder = folderWithSortedChildren.mementoFileItem as MementoFolder
    val left = substate.loadedFoldersMapForListView[id]?.mementoFileItem as? MementoFolder
    folder.storageController?.let { storageController ->
        if (left != null && left != folder && substate.loadedFoldersMap[id]?.findNodeByMementoNode(left)?.isOpen != true) {
            storageController.stopWatchingFolderForChanges(left)
        }
        storageController.watchFolderForChanges(folder, folderUpdatedAction(folder, storageController))
    }
    // Reusing an existing id replaces that folder's entry; other loaded folders are kept.
    val newSubState = substate.loadedFoldersMapForListView + (id to folderWithSortedChildren)
    superMachine.process(UserOpenedFolderListSuccess(newSubState))
}
