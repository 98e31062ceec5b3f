/*
 * Passes a finished transfer to the sub-machine's handleFolderTransferSuccess with the same
 * source, destination, move flag and operation id, and adds nothing of its own.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder

@Suppress("NOTHING_TO_INLINE")
suspend inline fun runFolderTransferSuccess(
    machine: UserFileStorageSubMachine,
    sourceFolder: MementoFolder,
    destinationFolder: MementoFolder,
    isMove: Boolean,
    mementoOperationId: UInt
) {
    machine.handleFolderTransferSuccess(sourceFolder, destinationFolder, isMove, mementoOperationId)
}
