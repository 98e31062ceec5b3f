/*
 * Handles one failed file transfer: it marks the whole folder transfer as aborted, frees this
 * file's slot in the parallel upload semaphore, and reports the error through onFailure.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.model.files.MementoFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore

suspend fun transferFailureHandler(
    subMachine: UserFileStorageSubMachine,
    sourceFile: MementoFile,
    transferFolderControl: TransferFolderControl,
    parallelUploadSemaphore: Semaphore,
    onFailure: suspend (Throwable) -> Unit,
    throwable: Throwable
) {
    subMachine.logger.debug("Failed transfer for ${sourceFile.location.provideFileId().confidential()}")
    transferFolderControl.abortBecauseOfFailure()
    parallelUploadSemaphore.release()
    // Cancellations, including the coroutine kind on the JVM, are not reported through onFailure.
    if (throwable !is CancellationException) {
        onFailure(throwable)
    }
}
