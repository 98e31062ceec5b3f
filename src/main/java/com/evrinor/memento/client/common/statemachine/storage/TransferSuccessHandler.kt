/*
 * Handles one successful file transfer: it frees the file's slot in the parallel upload semaphore
 * so another transfer may acquire it, then records the file and its destination folder as complete
 * in transferFolderControl.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.coroutines.sync.Semaphore

suspend fun transferSuccessHandler(
    subMachine: UserFileStorageSubMachine,
    sourceFile: MementoFile,
    parallelUploadSemaphore: Semaphore,
    transferFolderControl: TransferFolderControl,
    destinationFolderForFile: MementoFolder
) {
    subMachine.logger.debug("Individual file success ${sourceFile.name.confidential()}")
    parallelUploadSemaphore.release()
    transferFolderControl.completeTransfer(
        sourceFile,
        destinationFolderForFile
    )

}
