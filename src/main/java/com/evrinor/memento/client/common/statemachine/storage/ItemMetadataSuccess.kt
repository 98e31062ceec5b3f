/*
 * Passes fetched metadata, paired with its item, to the super-machine as a GetItemMetadataSuccess
 * event.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.MementoFileItem

suspend fun UserFileStorageSubMachine.handleItemMetadataSuccess(
    metadata: FileItemMetadata,
    item: MementoFileItem,
) {
    superMachine.process(GetItemMetadataSuccess(item, metadata))
}
