/*
 * Triggers a root-folder refresh by running onRootFolderUpdated through launchInSubMachineScope
 * instead of calling it directly.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController

suspend fun UserFileStorageSubMachine.refreshRootFolder(
    storageId: String,
    storageController: StorageController,
) {
    launchInSubMachineScope {
        onRootFolderUpdated(storageId, storageController)
    }
}
