/*
 * Logs that a folder changed and asks the super machine to refresh the storage that holds it.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.MementoFolder

fun UserFileStorageSubMachine.logFolderUpdated(
    folder: MementoFolder,
    localStorageController: StorageController
) {
    logger.debug("Folder ${folder.location.provideFileId()} updated")
    // This function is not suspend, so the refresh request is issued inside
    // launchInSubMachineScope rather than called directly.
    launchInSubMachineScope {
        // The whole storage is refreshed by its controller id, not just the logged folder.
        superMachine.process(UserRefreshedSingleStorage(localStorageController.storageId))
    }
}
