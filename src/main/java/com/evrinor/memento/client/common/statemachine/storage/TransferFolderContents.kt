/*
 * Moves or copies a folder with the given modifications, then reports success to the sub-machine.
 * If the transfer throws, no success is reported.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer

@Suppress("NOTHING_TO_INLINE")
suspend inline fun transferFolderContents(
    isMove: Boolean,
    sourceFolder: MementoFolder,
    destinationFolder: MementoFolder,
    modifications: Set<ModifyDuringTransfer>,
    machine: UserFileStorageSubMachine,
    mementoOperationId: UInt
) {
    // Both branches cast the folder to MementoFileItem to call move or copy, and they pass an
    // empty progress callback, so no progress is reported from here.
    if (isMove) {
        (sourceFolder as MementoFileItem).move(destinationFolder, modificationsToApply = modifications, progress = {})
    } else {
        (sourceFolder as MementoFileItem).copy(destinationFolder, modificationsToApply = modifications, progress = {})
    }
    machine.handleFolderTransferSuccess(sourceFolder, destinationFolder, isMove, mementoOperationId)
}
