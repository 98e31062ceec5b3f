/*
 * Reads the metadata of one file item by handing it to the given storage controller and returning
 * the controller's result.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.MementoFileItem

suspend fun UserFileStorageSubMachine.fetchItemMetadata(
    storageController: StorageController,
    item: MementoFileItem,
): FileItemMetadata {
    return storageController.getItemMetadata(item)
}
