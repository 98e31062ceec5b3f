/*
 * Runs one file transfer under a shared limit on parallel uploads, and passes an upload-state
 * snapshot to the machine. It suspends until it gets a semaphore permit, then checks the folder's
 * abort flag; if that flag is set, it returns the permit and ends without starting anything.
 * Otherwise it starts the transfer with callbacks that store the latest progress value per file,
 * report completion to the folder control, or abort the whole folder on failure. The success and
 * failure callbacks each return the permit, and the returned control handle is registered under
 * the source file and destination.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.components.SnapshotOfUploadState
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore

suspend fun transferJob8(
    parallelUploadSemaphore: Semaphore,
    transferFolderControl: TransferFolderControl,
    machine: UserFileStorageSubMachine,
    sourceFile: MementoFile,
    destinationFolderForFile: MementoFolder,
    modifications: ModifyDuringTransfer?,
    snapshot: SnapshotOfUploadState,
    onFailure: suspend (Throwable) -> Unit,
    byteTracker: MutableMap<MementoFile, ULong>
) {
    // The abort check comes after the wait, so a job that queued while another file failed still
    // sees the abort.
    parallelUploadSemaphore.acquire()
    if (transferFolderControl.isAborted()) {
        machine.logger.debug("Transfer was aborted, we release the semaphore and complete")
        // No callback will run on this path, so the permit must be returned here or later jobs
        // could wait on it forever.
        parallelUploadSemaphore.release()
    } else {
        // The permit is held until the transfer finishes; the failure and success callbacks release it
        val transferControl = machine.transferFile(
            source = sourceFile,
            destination = destinationFolderForFile,
            overrideName = modifications?.newName,
            overwrite = modifications?.overwrite ?: false,
            expectedSourceHashAndAlgorithm = sourceFile.fileHashAndAlgorithm,
            snapshotOfUploadState = snapshot,
            onFailure = {
                machine.logger.debug("Failed transfer for ${sourceFile.location.provideFileId().confidential()}")
                transferFolderControl.abortBecauseOfFailure()
                parallelUploadSemaphore.release()
                if (it !is CancellationException) {
                    // Cancellation is not passed on; any other error reaches the caller only after
                    // the folder is aborted and the permit is returned.
                    onFailure(it)
                }
            },
            onProgress = {
                machine.logger.debug("Individual file progress ${sourceFile.name.confidential()} : $it")
                byteTracker[sourceFile] = it
            },
            onSuccess = {
                machine.logger.debug("Individual file success ${sourceFile.name.confidential()}")
                transferFolderControl.completeTransfer(sourceFile, destinationFolderForFile)
                parallelUploadSemaphore.release()
            }
        )
        transferFolderControl.addTransfer(sourceFile, destinationFolderForFile, transferControl)
    }
}
