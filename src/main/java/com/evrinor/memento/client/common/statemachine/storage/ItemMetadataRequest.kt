/*
 * Requests an item's metadata: the fetch runs inside handleTokenExceptions, with its success and
 * failure callbacks routed to the matching handlers.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.MementoFileItem

suspend fun UserFileStorageSubMachine.requestItemMetadata(
    action: FileStorageAction,
    item: MementoFileItem,
    storageController: StorageController,
) {
    // The cast throws ClassCastException for any other action type and smart-casts action for the
    // call below.
    action as UserRequestedShowItemMetadata
    handleTokenExceptions(
        action = action,
        null,
        onFailure = {
            handleItemMetadataFailure(item)
        },
        onSuccess = {
            handleItemMetadataSuccess(it, item)
        },
    ) {
        fetchItemMetadata(storageController, item)
    }
}
