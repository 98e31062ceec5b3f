package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.RemoteStorageController
import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.MementoFile

internal suspend fun fetchThumbnailLink(
    storageController: StorageController?,
    mementoFile: MementoFile
): String {
    // A null or non-remote controller throws at this cast. Only remote storages give thumbnail
    // links, and only for images: for any other file the exception carries no message.
    val remoteStorageController = storageController as RemoteStorageController
    return remoteStorageController.getThumbnailLink(mementoFile) ?: throw NoSuchElementException()
}
