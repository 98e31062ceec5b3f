/*
 * Opens each folder on the path to a chosen item in a storage's loaded tree, then reports the
 * result to superMachine. A missing node or nonexistent item falls back to the unchanged tree. In
 * list or grid view, a folder selection follows the ShowResultReady event.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.AccountCommunicatorExceptions
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder

internal suspend fun UserFileStorageSubMachine.showSelectedFileInStorage(
    substate: UserFileStorageState,
    storageId: String,
    fileToShowPath: List<MementoFolder>,
    action: FileStorageAction,
    requestId: ULong,
    individualStorageState: IndividualStorageState,
    fileToShow: MementoFileItem
) {
    val shownItem: PresentableFileItemNode
    // Throws NullPointerException outside the try if storageId has no loaded tree.
    val activeStorageLoadedFolders = substate.loadedFoldersMap[storageId]!!
    // Open and load every folder on the path to the item that should be shown
    val loadedFoldersAfterLoadingConcluded = try {
        // A null result from updateNodeByMementoNode trips !! and is caught below as null.
        fileToShowPath.fold(activeStorageLoadedFolders) { acc, it ->
            acc.updateNodeByMementoNode(it) { oldNode ->
                if (!oldNode.isOpen) {
                    // Only closed folders load their children; open ones are kept as they are, so
                    // they are not reloaded.
                    oldNode.loadChildren().copy(isOpen = true)
                } else {
                    oldNode
                }
            }!!
        }
    } catch (e: AccountCommunicatorExceptions.FileItemDoesNotExistException) {
        null
    } catch (e: NullPointerException) {
        //Node did not exist, either in current loaded state or anywhere.
        null
    }
    // If loading failed or the item is not found, the storage's previous tree node is shown
    // instead.
    shownItem = loadedFoldersAfterLoadingConcluded?.findNodeByMementoNode((action as UserRequestedShowSelectedItem).searchResultToShow)
        ?: activeStorageLoadedFolders
    superMachine.process(ShowResultReady(storageId, requestId, loadedFoldersAfterLoadingConcluded ?: substate.loadedFoldersMap[storageId]!!, shownItem))

    if (individualStorageState.fileViewType == FileViewType.LIST || individualStorageState.fileViewType == FileViewType.GRID) {
        val folderToShow = if (fileToShow is MementoFile) {
            // A file is shown through its parent folder, or through itself if it has no parent.
            shownItem.parent ?: shownItem
        } else {
            shownItem
        }
        superMachine.process(UserSelectedFolderForListView(folderToShow))
    }
}
