/*
 * Periodically reports folder transfer progress. Every two seconds it sums the per-file byte
 * counts in byteTracker, reads the transferred file count from transferFolderControl and the
 * totals from the refs, and passes them to onProgress. The loop has no exit of its own, so it runs
 * until its coroutine is cancelled.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun byteProgressReporter(
    byteTracker: MutableMap<MementoFile, ULong>,
    subMachine: UserFileStorageSubMachine,
    onProgress: suspend (
        bytesTransferred: ULong,
        transferredFiles: UInt,
        totalBytesToTransfer: ULong,
        totalFilesToTransfer: UInt,
        done: Boolean
    ) -> Unit,
    transferFolderControl: TransferFolderControl,
    totalBytesToTransfer: Ref.LongRef,
    totalNumberOfFilesToCopy: Ref.IntRef
) {
    while (true) {
        delay(2000)
        // With entries of 300 and 700 bytes the sum is 1000; an empty map reports 1, not 0.
        val totalBytesTransferred = if (byteTracker.isNotEmpty()) {
            byteTracker.values.sum()
        } else {
            1uL
        }
        subMachine.logger.debug("Byte tracker size ${byteTracker.size}")
        subMachine.logger.debug("Bytes transferred ${byteTracker.entries.joinToString(separator = "\n")}")
        subMachine.logger.debug("Reporting bytes transferred from byteTracker: $totalBytesTransferred")
        val transferredFiles = transferFolderControl.getTransferredFilesCount().toUInt()
        onProgress(
            totalBytesTransferred,
            transferredFiles,
            totalBytesToTransfer.element.toULong(),
            totalNumberOfFilesToCopy.element.toUInt(),
            totalNumberOfFilesToCopy.element == 0
        )
    }
}
