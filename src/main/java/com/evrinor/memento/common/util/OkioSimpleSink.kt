/*
 * Suspending sink contract that writes a slice of a byte array and can be closed.
 */
package com.evrinor.memento.common.util

interface OkioSimpleSink {
    suspend fun writeData(data: ByteArray, offset: Int, size: Int)
    suspend fun close()
}
