/*
 * Serializable snapshot of a transfer in progress. It holds the byte count, plus optional source
 * and upload hash states and an upload URL that default to null.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.HashHolder
import com.evrinor.memento.common.model.RunningHash
import kotlin.ULong
import kotlinx.serialization.Serializable

@Serializable
data class BytesTransferredAndHash  (
    val bytesTransferred: ULong,
    val currentSourceHashState: RunningHash? = null,
    val currentUploadHashState: HashHolder? = null,
    val uploadUrl: String? = null
)
