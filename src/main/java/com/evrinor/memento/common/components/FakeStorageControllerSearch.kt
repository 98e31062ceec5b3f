/*
 * Walks a FakeStorageController's personal tree level by level. For each file and folder whose
 * name contains the query, ignoring case, it sends a MementoSearchResult into the producer
 * channel. The whole subtree is loaded once at the start, so the walk makes no further controller
 * calls, and each result carries a suspend function object that returns the matched item.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree
import com.evrinor.memento.common.model.files.MementoSearchResult
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.channels.ProducerScope

@OptIn(ExperimentalUnsignedTypes::class)
internal suspend fun ProducerScope<MementoSearchResult>.searchStorage(controller: FakeStorageController, query: String) {
    val personalRootFolder: MementoFolder = controller.getPersonalRootFolder()
    // Used as a FIFO queue, with items added at the front and taken from the back, so folders are
    // visited breadth first; with root R holding A and B, and A holding C, the order is R, A, B,
    // C.
    val folderList = ArrayDeque<MementoFolderWithFullSubtree>()
    folderList.addFirst(controller.loadFullSubtree(personalRootFolder))
    var temp: MementoFolderWithFullSubtree
    var fileChildren: List<MementoFile>
    var folderChildren: List<MementoFolderWithFullSubtree>

    while (folderList.isNotEmpty()) {
        temp = folderList.removeLast()
        fileChildren = temp.fileChildren
        folderChildren = temp.folderChildren
        fileChildren.forEach {
            if (it.name.contains(query, true)) {
                // send suspends while the channel is full, so the walk moves at the consumer's
                // pace.
                send(
                    MementoSearchResult(
                        name = it.name,
                        resultLocation = it.location,
                        parentLocation = it.parent!!.location,
                        lastTouched = it.lastTouched,
                        isFolder = false,
                        isShared = false,
                        convertToMementoFileItem = FakeStorageControllerSearchResultFile(it)
                    )
                )
            }
        }
        folderChildren.forEach {
            val folder = it.mementoFolder
            if (folder.name.contains(query, true)) {
                send(
                    MementoSearchResult(
                        name = folder.name,
                        resultLocation = folder.location,
                        parentLocation = folder.parent!!.location,
                        lastTouched = folder.lastTouched,
                        isFolder = true,
                        isShared = false,
                        convertToMementoFileItem = FakeStorageControllerSearchResultFolder(it)
                    )
                )
            }
            // Every subfolder is queued whether or not its name matched, so deeper matches are
            // still found; the root folder's own name is never tested.
            folderList.addFirst(it)
        }
    }
}
