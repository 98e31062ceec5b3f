/*
 * Serializable contract for a resumable hash: seed it with a RunningHash, feed bytes, then
 * finalize.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable
import kotlin.UByteArray

@Serializable
sealed interface StorageHashAlgorithm {
    fun initializeWithSpecificHash(runningHash: RunningHash)
    fun update(data: UByteArray)
    fun finalize(): UByteArray
    val currentState: RunningHash
}
