/*
 * Serializable snapshot of an upload's progress: bytes sent out of the total size, a running flag
 * and its session.
 */
package com.evrinor.memento.common.components

import kotlinx.serialization.Serializable

@Serializable
data class MementoFileUploadStatus(
    val successfulySentBytes: ULong,
    val totalSize: ULong,
    val currentlyRunning: Boolean,
    val uploadSession: UploadSession
)
