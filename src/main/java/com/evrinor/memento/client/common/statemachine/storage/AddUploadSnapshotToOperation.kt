/*
 * Defines a serializable file storage action that pairs an operation id with a snapshot of its
 * upload state.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.SnapshotOfUploadState
import kotlinx.serialization.Serializable

@Serializable
data class AddUploadSnapshotToOperation(
    val operationId: UInt,
    val snapshotOfUploadState: SnapshotOfUploadState
) : FileStorageAction()
