/*
 * Finishes a folder transfer once every file has reported. It waits on transferFolderControl,
 * stops the progress job, then launches in coroutineScope either a final done progress report
 * followed by onSuccess, or onFailure with the error. Because both reports are launched, the call
 * returns without waiting for the callbacks to run. A cancellation error produces no report.
 */
package com.evrinor.memento.client.common.statemachine.storage

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun transferFolderCompletion(
    transferFolderControl: TransferFolderControl,
    subMachine: UserFileStorageSubMachine,
    progressJob: Ref.ObjectRef<Job?>,
    throwable: Throwable?,
    coroutineScope: CoroutineScope,
    onProgress: suspend (
        bytesTransferred: ULong,
        transferredFiles: UInt,
        totalBytesToTransfer: ULong,
        totalFilesToTransfer: UInt,
        done: Boolean
    ) -> Unit,
    totalBytesToTransfer: Ref.LongRef,
    totalNumberOfFilesToCopy: Ref.IntRef,
    onSuccess: suspend () -> Unit,
    onFailure: suspend (Throwable) -> Unit
) {
    transferFolderControl.waitForAllTransfersToComplete()
    subMachine.logger.debug("All transfers reported completion")
    // Cancelling the job here, before any final report is launched, stops whatever periodic work
    // it runs; a null element is skipped.
    progressJob.element?.cancel(CancellationException("Transfer job completed."))
    if (throwable == null) {
        coroutineScope.launch {
            reportSuccessfulTransfer(
                transferFolderControl,
                onProgress,
                totalBytesToTransfer,
                totalNumberOfFilesToCopy,
                onSuccess
            )
        }
    } else if (throwable is CancellationException) {
        //Completely ignore cancellation
    } else {
        coroutineScope.launch {
            reportFailedTransfer(onFailure, throwable)
        }
    }
}

/** Sends the final progress (done) of a folder transfer with the files it transferred, then its success. */
private suspend fun reportSuccessfulTransfer(
    transferFolderControl: TransferFolderControl,
    onProgress: TransferFolderProgress,
    totalBytesToTransfer: Ref.LongRef,
    totalNumberOfFilesToCopy: Ref.IntRef,
    onSuccess: TransferFolderSuccess
) {
    // Final bytes come from the sizes of the transferred files, not from a byte tracker: two files
    // of 10 and 20 bytes give 30.
    onProgress(
        transferFolderControl.filesTransferred.keys.fold(0uL) { acc, file -> acc + file.size },
        transferFolderControl.getTransferredFilesCount().toUInt(),
        totalBytesToTransfer.element.toULong(),
        totalNumberOfFilesToCopy.element.toUInt(),
        true
    )
    onSuccess()
}

private suspend fun reportFailedTransfer(onFailure: TransferFolderFailure, throwable: Throwable) {
    onFailure(throwable)
}
