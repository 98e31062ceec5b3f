/*
 * Writes uploaded chunks into a caller-owned buffer, each at the shared offset readSoFar.
 */
package com.evrinor.memento.common.components

import kotlin.jvm.internal.Ref

internal class FakeStorageControllerUploadFileCollector(
    private val fakeFileBuffer: ByteArray,
    private val readSoFar: Ref.IntRef,
) :
    suspend (ByteArray) -> Unit {
    override suspend operator fun invoke(bytes: ByteArray) {
        // For example, a 10-byte buffer takes 4 bytes and then 3 bytes at offsets 0 and 4, leaving
        // readSoFar at 7; a chunk that overflows the buffer throws IndexOutOfBoundsException.
        bytes.copyInto(fakeFileBuffer, readSoFar.element, 0, bytes.size)
        readSoFar.element += bytes.size
    }
}
