/*
 * Reports a fetched thumbnail URL, together with its storage id, to the super machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.notifyThumbnailSuccess(storageId: String, url: String) {
    superMachine.process(GetThumbnailUrlSuccess(storageId, url))
}
