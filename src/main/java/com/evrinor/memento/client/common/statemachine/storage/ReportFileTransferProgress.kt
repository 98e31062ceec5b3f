/*
 * Sends a single-file progress update to the parent machine, counted as 0 of 1 files, with the
 * source file size as total bytes.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile

internal suspend fun UserFileStorageSubMachine.reportFileTransferProgress(sourceBytesTransferred: ULong, operationId: UInt, sourceFile: MementoFile, emptyFileWorkaroundSize: ULong) {
    logger.debug("Reporting progress, bytes transferred $sourceBytesTransferred")
    // The percentage divides by emptyFileWorkaroundSize, not sourceFile.size: 50 bytes over 200
    // gives 25.0.
    superMachine.process(
        TransferProgressUpdate(
            operationId = operationId,
            filesCopied = 0u,
            totalFiles = 1u,
            bytesCopied = sourceBytesTransferred,
            totalBytes = sourceFile.size,
            percentageComplete = (sourceBytesTransferred.toDouble() / emptyFileWorkaroundSize.toDouble()) * 100.0
        )
    )
}
