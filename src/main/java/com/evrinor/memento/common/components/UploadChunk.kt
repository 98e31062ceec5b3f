/*
 * Writes one chunk of an upload under the shared upload mutex, keeping progress, hash and byte
 * count in step.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.StorageHashAlgorithm

import java.io.BufferedOutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.ExperimentalUnsignedTypes

@OptIn(ExperimentalUnsignedTypes::class)
internal suspend fun uploadChunk(
    uploadMutex: Mutex,
    progressReporter: ProgressReporter,
    sentSoFar: Ref.LongRef,
    sourceHashAlgorithm: StorageHashAlgorithm?,
    bufferedOutputStream: BufferedOutputStream,
    bytes: ByteArray
) {
    // The mutex is shared with uploadLocked, so a pause snapshot never sees a half-applied chunk.
    uploadMutex.withLock {
        // NonCancellable keeps cancellation from stopping the steps partway, which could leave the
        // hash updated but the bytes unwritten.
        withContext(NonCancellable) {
            // Progress is reported before the write and counts only earlier chunks; after two
            // 4096-byte chunks, the third call reports 8192.
            progressReporter.reportProgress(sentSoFar.element.toULong())
            sourceHashAlgorithm?.update(bytes.asUByteArray())
            bufferedOutputStream.write(bytes)
            bufferedOutputStream.flush()
            sentSoFar.element += bytes.size
        }
    }
}
