/*
 * Serializable record of an upload's progress: the bytes transferred so far, nullable source and
 * upload hash states, and a nullable upload URL.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.HashHolder
import com.evrinor.memento.common.model.RunningHash

import kotlinx.serialization.Serializable

@Serializable
public data class SnapshotOfUploadState(
    val bytesTransferred: ULong,
    val currentSourceHashState: RunningHash?,
    val currentUploadHashState: HashHolder? = null,
    val uploadUrl: String?
)
