/*
 * Suspending source contract that passes its bytes to a handler, with an optional chunk-size
 * preference.
 */
package com.evrinor.memento.common.util

interface OkioSimpleSource {
    suspend fun handleBytesReceived(preferredChunkSize: ULong? = null, byteArrayHandler: suspend (ByteArray) -> Unit)
}
