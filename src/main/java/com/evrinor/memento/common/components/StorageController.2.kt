/*
 * Maps a storage controller to its provider enum by its concrete type, and builds a folder's whole
 * tree by listing folders one after another. The walk takes folders from the front of a deque and
 * adds their subfolders at the back, so folders are listed level by level.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType

fun StorageController.toSupportedStorageProviderEnum(): SupportedStorageProviderType =
    when (this) {
        is GoogleRemoteStorageController -> SupportedStorageProviderType.GOOGLE_GDRIVE
        is OneDriveRemoteStorageController -> SupportedStorageProviderType.MICROSOFT_ONEDRIVE
        is DropboxRemoteStorageController -> SupportedStorageProviderType.DROPBOX
        is LocalStorageController -> SupportedStorageProviderType.LOCAL
        is FakeStorageController -> SupportedStorageProviderType.TEST
        else -> {
            // Any other controller type throws here instead of mapping to a default.
            throw RuntimeException("Not yet supported conversion to supported storage provider from: $this")
        }
    }

/**
 * This method shouldn't be used with Remote storages because it's a whole lot of network calls!
 * You've been warned :)
 */
suspend fun StorageController.defaultLoadFullSubtree(source: MementoFolder): MementoFolderWithFullSubtree {
    // The root node is filled in place, so returning it returns the whole tree.
    val rootWithSubTree = MementoFolderWithFullSubtree(source, mutableListOf())
    val folderStack = ArrayDeque<MementoFolderWithFullSubtree>()
    folderStack.addFirst(rootWithSubTree)
    while (folderStack.isNotEmpty()) {
        val item = folderStack.removeFirst()
        // Each folder costs one listFileItems call, so N folders mean N listings.
        val fileChildren = item.mementoFolder.listFileItems()
        val fileItems = fileChildren.filterIsInstance<MementoFile>().toMutableList()
        val folderItems = fileChildren.filterIsInstance<MementoFolder>()
        item.fileChildren = fileItems
        // Child nodes start empty and are filled when they reach the front of the deque.
        item.folderChildren = folderItems.map { MementoFolderWithFullSubtree(it) }.toMutableList()
        folderStack.addAll(item.folderChildren)
    }
    return rootWithSubTree
}
