/*
 * Sends GetItemMetadataFailure for the item to the super-machine when its metadata could not be
 * fetched.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem

suspend fun UserFileStorageSubMachine.handleItemMetadataFailure(
    item: MementoFileItem,
) {
    superMachine.process(GetItemMetadataFailure(item))
}
