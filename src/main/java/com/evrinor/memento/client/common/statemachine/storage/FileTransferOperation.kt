/*
 * Describes one file transfer request: source file, target folder and name, changes to apply
 * during transfer, plus an optional upload snapshot and transfer control that implementations may
 * leave null.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.SnapshotOfUploadState
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer

interface FileTransferOperation {
    val file: MementoFile
    val destinationFolder: MementoFolder
    val destinationName: String
    val modificationsToApply: Set<ModifyDuringTransfer>
    val snapshotOfUploadState: SnapshotOfUploadState?
    val transferControl: TransferControl?
}
