/*
 * Holds up to three optional running hashes, one per hash kind, in one serializable value.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding accepts input that lacks any hash.
 */
@Serializable
data class HashHolder(
    val sha256RunningHash: RunningHash.Sha256RunningHash? = null,
    val quickXorRunningHash: RunningHash.QuickXorRunningHash? = null,
    val dropboxSha256RunningHash: RunningHash.DropboxSha256RunningHash? = null,
)
