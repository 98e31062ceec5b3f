package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.AccountCommunicatorExceptions
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

internal suspend fun UserFileStorageSubMachine.showSelectedFileItem(
    action: FileStorageAction,
    item: PresentableFileItemNode?,
    substate: UserFileStorageState
) {
    // Precondition: action must be a UserSelectedFileViewType, else the cast throws.
    val selectedFileViewType = action as UserSelectedFileViewType
    val storageController = when (selectedFileViewType.viewType) {
        FileViewType.TREE -> {
            // Tree view needs a non-null item. Its storage controller is used for the existence
            // checks below.
            item!!.mementoFileItem.storageController
        }
        FileViewType.LIST, FileViewType.GRID -> {
            //Show the selected folder, or the folder containing the selected file, as UserSelectedFolderForListView
            val selectedItem = if (selectedFileViewType.selectedItem?.mementoFileItem is MementoFile) {
                selectedFileViewType.selectedItem.parent
            } else {
                selectedFileViewType.selectedItem
            }
            // A file with no parent falls back to the loaded root folder of this storage. List and
            // grid views skip the existence crawl.
            superMachine.process(UserSelectedFolderForListView(selectedItem ?: substate.loadedFoldersMap[selectedFileViewType.storageId]!!))
            return
        }
    }

    //Crawl up to the closest item that still exists, it might have been deleted on another client
    var crawlUpUntil: PresentableFileItemNode = item!!
    var tryToReloadParent = true
    // The root has no parent and is never checked, so the crawl stops there at the latest.
    while (crawlUpUntil.parent != null && tryToReloadParent) {
        try {
            val mementoItem = crawlUpUntil.mementoFileItem
            if (mementoItem is MementoFile) {
                // Only FileItemDoesNotExistException moves the crawl up. Any other failure
                // propagates out.
                storageController!!.getFile(crawlUpUntil.parent!!.mementoFileItem as MementoFolder, mementoItem.name)
            } else {
                storageController!!.getFolder(crawlUpUntil.parent!!.mementoFileItem as MementoFolder, mementoItem.name)
            }
            //If it's all ok, exit
            tryToReloadParent = false
        } catch (e: AccountCommunicatorExceptions.FileItemDoesNotExistException) {
            //The item no longer exists, move up to its parent and try again
            crawlUpUntil = crawlUpUntil.parent!!
        }
    }
    // Unchanged means the first lookup succeeded or the item is a root.
    if (crawlUpUntil == item) {
        //We found the item, proceed normally
        superMachine.process(UserRequestedShowSelectedItem(crawlUpUntil.mementoFileItem))
    } else {
        //We found highest ancestor which is still in the tree, reload the node with it
        val reloadNode = substate.loadedFoldersMap[selectedFileViewType.storageId]!!
        val newRoot = reloadNode.reloadNodeChildrenByMementoNode(crawlUpUntil.mementoFileItem)
        //Cascade up and notify about the changed tree
        superMachine.process(
            UpdateTreeView(
                selectedFileViewType.storageId,
                newRoot
            )
        )
    }
}
