/*
 * Logs the update, then asks the super-machine to refresh one storage.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController

suspend fun UserFileStorageSubMachine.onRootFolderUpdated(
    storageId: String,
    storageController: StorageController,
) {
    logger.debug("Root folder for $storageId updated")
    // The event uses the controller's storageId, not the logged parameter.
    superMachine.process(UserRefreshedSingleStorage(storageController.storageId))
}
