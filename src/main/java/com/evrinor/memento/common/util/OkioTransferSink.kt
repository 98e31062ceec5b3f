/*
 * The contract for pushing bytes into a transfer: writes may suspend, and close ends the stream.
 */
package com.evrinor.memento.common.util

import java.io.IOException

interface OkioTransferSink : CancelableTransfer, HasThreadSynchronization {
    @Throws(IOException::class)
    suspend fun writeData(data: ByteArray)
    suspend fun writeData(data: ByteArray, offset: Int, size: Int)
    fun close()

}
