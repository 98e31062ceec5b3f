/*
 * Sends the parent machine one progress update for a folder transfer, with file and byte counts, a
 * percentage and a step that is always CREATING_FOLDERS.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.FileTransferStep

@Suppress("NOTHING_TO_INLINE")
suspend inline fun reportTransferProgress(
    machine: UserFileStorageSubMachine,
    mementoOperationId: UInt,
    currentCount: ULong,
    currentFileNumber: UInt,
    totalCount: ULong,
    totalFiles: UInt,
    firstUpdate: Boolean
) {
    machine.logger.debug("Reporting progress, bytes transferred ${currentCount.toString()}")
    machine.superMachine.process(
        TransferProgressUpdate(
            mementoOperationId,
            currentFileNumber,
            totalFiles,
            currentCount,
            totalCount,
            if (totalCount != 0uL) {
                // Percent of bytes done: 250 of 1000 gives 25.0. A zero total takes the other
                // branch and reports 0.0 instead of dividing by zero.
                currentCount.toDouble() / totalCount.toDouble() * 100.0
            } else {
                0.0
            },
            firstUpdate,
            FileTransferStep.CREATING_FOLDERS
        )
    )
}
