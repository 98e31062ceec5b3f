/*
 * Stops an upload for a pause and returns the bytes sent and the hash state, read under the upload
 * mutex.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.StorageHashAlgorithm

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun uploadLocked(
    stopUploadBecauseOfPause: Ref.BooleanRef,
    uploadMutex: Mutex,
    sentSoFar: Ref.LongRef,
    sourceHashAlgorithm: StorageHashAlgorithm?,
    localFile: File
): BytesTransferredAndHash {
    // The pause flag is set before the lock is taken.
    stopUploadBecauseOfPause.element = true
    // Taking the same mutex as uploadChunk waits for any chunk in progress, so the count and hash
    // state describe the same bytes.
    val bytesTransferred = uploadMutex.withLock {
        withContext(NonCancellable) {
            buildUploadResult(sentSoFar, sourceHashAlgorithm, localFile)
        }
    }
    return bytesTransferred
}
