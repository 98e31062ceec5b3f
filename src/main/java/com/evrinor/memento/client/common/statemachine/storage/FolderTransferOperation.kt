/*
 * Lists what a folder transfer exposes: source and destination folders, destination name,
 * modifications applied during transfer, and a nullable snapshot of upload folder state.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.SnapshotOfUploadFolderState
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer

interface FolderTransferOperation {
    val folder: MementoFolder
    val destinationFolder: MementoFolder
    val destinationName: String
    val modificationsToApply: Set<ModifyDuringTransfer>
    val snapshotOfUploadFolderState: SnapshotOfUploadFolderState?
}
