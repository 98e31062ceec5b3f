/*
 * Appends each uploaded chunk to a buffered stream, adds its size to a shared running byte count
 * and feeds the chunk into the upload state's source hash.
 */
package com.evrinor.memento.common.components

import java.io.BufferedOutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class UploadFileCollector(
    private val bufferedOutputStream: BufferedOutputStream,
    private val sentSoFar: Ref.LongRef,
    private val volatileUploadState: VolatileUploadState,
) {
    @OptIn(ExperimentalUnsignedTypes::class)
    suspend operator fun invoke(dataToUpload: ByteArray) {
        val dataToUploadAsUByteArray = dataToUpload.asUByteArray()
        // NonCancellable keeps the write, the count and the hash update together on cancellation,
        // so the hash covers exactly the bytes written.
        withContext(NonCancellable) {
            bufferedOutputStream.write(dataToUpload)
            bufferedOutputStream.flush()
            // For example, 4096 bytes sent plus a 1000-byte chunk gives 5096.
            sentSoFar.element += dataToUpload.size
            volatileUploadState.setBytesTransferred(sentSoFar.element.toULong())
            volatileUploadState.updateCurrentSourceHash(dataToUploadAsUByteArray)
            LocalStorageController.logger.debug("Uploaded so far ${sentSoFar.element.toULong()}")
        }
    }
}
