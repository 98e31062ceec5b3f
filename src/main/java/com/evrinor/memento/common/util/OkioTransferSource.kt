package com.evrinor.memento.common.util

import java.io.IOException

/**
 * Reader side paired with OkioTransferSink; both reads suspend, and handleBytesReceived may throw
 * IOException.
 */
interface OkioTransferSource : CancelableTransfer, HasThreadSynchronization {
    suspend fun blockingReadByteArray(numberOfBytes: ULong): ByteArray

    /**
     * Caller specifies the size of the package he wants to receive, and provides a callback.
     * The calback is invoked every n bytes in the buffer, until all bytes were delivered, or
     * the connection was closed
     */
    @Throws(IOException::class)
    suspend fun handleBytesReceived(fileSize: ULong, byteArrayHandler: suspend (ByteArray) -> Unit)
}
