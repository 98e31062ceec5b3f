/*
 * Fetches a file's thumbnail link and reports the outcome to the super machine, either as a
 * success carrying the storage id or as a failure.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.MementoFile

internal suspend fun UserFileStorageSubMachine.handleThumbnailRequest(
    action: FileStorageAction,
    storageId: String,
    storageController: StorageController?,
    mementoFile: MementoFile
) {
    // The action cast runs before handleTokenExceptions starts, so a wrong action type throws here
    // rather than reaching onFailure.
    handleTokenExceptions(
        action as UserRequestedShowThumbnail,
        null,
        onFailure = {
            notifyThumbnailFailure(it)
        },
        onSuccess = {
            notifyThumbnailSuccess(storageId, it)
        },
        operation = {
            fetchThumbnailLink(storageController, mementoFile)
        }
    )
}
