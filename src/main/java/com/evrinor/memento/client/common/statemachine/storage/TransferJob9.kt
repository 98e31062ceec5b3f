/*
 * Follows the same acquire, abort-check, start and register sequence as transferJob8, except that
 * the machine gets a null upload-state snapshot. The semaphore permit is held from before the
 * start until the success or failure callback returns it, and an aborted folder ends the job at
 * once with an immediate release. Each progress value overwrites the byte tracker's entry for the
 * source file, so the entry holds the most recent reading and not a running sum.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore

suspend fun transferJob9(
    parallelUploadSemaphore: Semaphore,
    transferFolderControl: TransferFolderControl,
    machine: UserFileStorageSubMachine,
    sourceFile: MementoFile,
    destinationFolderForFile: MementoFolder,
    modifications: ModifyDuringTransfer?,
    onFailure: suspend (Throwable) -> Unit,
    byteTracker: MutableMap<MementoFile, ULong>
) {
    parallelUploadSemaphore.acquire()
    // This is checked only after the permit is acquired, because a failure elsewhere may have
    // aborted the folder while this job waited.
    if (transferFolderControl.isAborted()) {
        machine.logger.debug("Transfer was aborted, we release the semaphore and complete")
        // The permit is returned here because transferFile is never called on this path, so no
        // callback exists to release it.
        parallelUploadSemaphore.release()
    } else {
        // The permit is held until the transfer finishes; the failure and success callbacks release it
        val transferControl = machine.transferFile(
            source = sourceFile,
            destination = destinationFolderForFile,
            overrideName = modifications?.newName,
            overwrite = modifications?.overwrite ?: false,
            expectedSourceHashAndAlgorithm = sourceFile.fileHashAndAlgorithm,
            snapshotOfUploadState = null,
            onFailure = {
                machine.logger.debug("Failed transfer for ${sourceFile.location.provideFileId().confidential()}")
                transferFolderControl.abortBecauseOfFailure()
                parallelUploadSemaphore.release()
                if (it !is CancellationException) {
                    // A CancellationException still aborts the folder and frees the permit, but it
                    // is not passed to the caller's handler.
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
        // Registration happens only on the started path, and the handle is stored against the
        // source file and destination folder.
        transferFolderControl.addTransfer(sourceFile, destinationFolderForFile, transferControl)
    }
}
