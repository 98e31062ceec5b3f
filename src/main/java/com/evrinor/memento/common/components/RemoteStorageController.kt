/*
 * Narrows StorageController to remote providers and adds a thumbnail address for a file, or null.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFile

sealed interface RemoteStorageController : StorageController {
    suspend fun getThumbnailLink(file: MementoFile): String?
}
