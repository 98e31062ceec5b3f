/*
 * Produces the change callback for a watched folder: it logs the folder's id and launches a
 * storage refresh.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * The refresh is requested for the whole storage controller, not just this folder.
 */
fun UserFileStorageSubMachine.folderUpdatedAction(
    folder: MementoFolder,
    storageController: StorageController
): suspend () -> Unit =
    {
        logger.debug("Folder ${folder.location.provideFileId()} updated")
        launchInSubMachineScope(block = refreshSingleStorageAction(storageController))
    }
