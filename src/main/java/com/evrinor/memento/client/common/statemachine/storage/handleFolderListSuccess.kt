package com.evrinor.memento.client.common.statemachine.storage

suspend fun UserFileStorageSubMachine.handleFolderListSuccess(
    substate: UserFileStorageState,
    id: String,
    folderWithSortedChildren: PresentableFileItemNode
) {
    // Reusing an existing id replaces that folder's entry; other loaded folders are kept.
    val newSubState = substate.loadedFoldersMapForListView + (id to folderWithSortedChildren)
    superMachine.process(UserOpenedFolderListSuccess(newSubState))
}
