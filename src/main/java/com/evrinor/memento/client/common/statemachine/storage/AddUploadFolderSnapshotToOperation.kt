/*
 * Serializable file-storage action that pairs an unsigned operation id with an upload-folder
 * snapshot.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.SnapshotOfUploadFolderState
import kotlinx.serialization.Serializable

@Serializable
data class AddUploadFolderSnapshotToOperation(
    val operationId: UInt,
    val snapshotOfUploadFolderState: SnapshotOfUploadFolderState?
) : FileStorageAction()
