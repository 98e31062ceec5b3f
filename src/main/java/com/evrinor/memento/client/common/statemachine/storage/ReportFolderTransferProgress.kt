/*
 * Sends folder transfer progress to the parent machine, passing the caller's file and byte counts
 * and tree-building flag through and deriving a percentage.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.FileTransferStep

internal suspend fun UserFileStorageSubMachine.reportFolderTransferProgress(sourceBytesTransferred: ULong, sourceFilesTransferred: UInt, totalBytesToTransfer: ULong, totalFilesToTransfer: UInt, constructingFolderTree: Boolean, operationId: UInt) {
    logger.debug("Reporting progress, bytes transferred $sourceBytesTransferred")
    // A zero byte total yields 0.0 instead of dividing; otherwise 3 of 12 bytes gives 25.0. The
    // step is fixed to CREATING_FOLDERS for every report.
    superMachine.process(
        TransferProgressUpdate(
            operationId = operationId,
            filesCopied = sourceFilesTransferred,
            totalFiles = totalFilesToTransfer,
            bytesCopied = sourceBytesTransferred,
            totalBytes = totalBytesToTransfer,
            percentageComplete = if (totalBytesToTransfer != 0uL)((sourceBytesTransferred.toDouble() / totalBytesToTransfer.toDouble()) * 100.0) else 0.0,
            constructingFolderTree = constructingFolderTree,
            step = FileTransferStep.CREATING_FOLDERS
        )
    )
}
