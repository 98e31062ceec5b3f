/*
 * Holds one upload's mutable progress: the byte count, optional running hashes for the source and
 * for three upload digests, and the upload URL. A single coroutine Mutex guards every read and
 * write, so concurrent coroutines take turns. Callers feed data chunks through the update methods
 * and read digests through the finalize methods. snapshot() gathers all values under one lock, so
 * they come from a single moment. A hash left null is skipped: its update does nothing and its
 * finalize returns null.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.HashHolder
import com.evrinor.memento.common.model.RunningHash
import com.evrinor.memento.common.model.StorageHashAlgorithm
import kotlin.ULong
import kotlin.UByteArray
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Note that we are using lock here, every access to the upload state is guarded by the mutex
 */
data class VolatileUploadState(
    private var bytesTransferred: ULong = 0UL,
    private val currentSourceHash: StorageHashAlgorithm? = null,
    private val currentUploadHashSha256: StorageHashAlgorithm? = null,
    private val currentUploadHashDropboxSha256:StorageHashAlgorithm? = null,
    private val currentUploadHashQuickXor: StorageHashAlgorithm? = null,
    private var uploadUrl: String? = null
) {
    /**
     * Mutex is not reentrant, so no method here may call another locking method while holding it,
     * or it would suspend forever. Being declared in the body, the mutex is ignored by data-class
     * equals and hashCode.
     */
    private val mutex = Mutex()

    suspend fun setBytesTransferred(value: ULong) {
        mutex.withLock {
            bytesTransferred = value
        }
    }

    suspend fun getBytesTransferred(): ULong {
        mutex.withLock {
            return bytesTransferred
        }
    }

    /**
     * The result is whatever update returns, or null when this hash was not supplied.
     */
    suspend fun updateCurrentSourceHash(data: UByteArray) = mutex.withLock {
        currentSourceHash?.update(data)
    }

    suspend fun updateCurrentUploadHashSha256(data: UByteArray) = mutex.withLock {
        currentUploadHashSha256?.update(data)
    }

    suspend fun updateCurrentUploadHashDropboxSha256(data: UByteArray) = mutex.withLock {
        currentUploadHashDropboxSha256?.update(data)
    }

    suspend fun updateCurrentUploadHashQuickXor(data: UByteArray) = mutex.withLock {
        currentUploadHashQuickXor?.update(data)
    }


    suspend fun finalizeCurrentSourceHash(): UByteArray? {
        mutex.withLock {
            return currentSourceHash?.finalize()

        }
    }

    suspend fun finalizeCurrentUploadHashSha256(): UByteArray? {
        mutex.withLock {
            return currentUploadHashSha256?.finalize()

        }
    }

    suspend fun finalizeCurrentUploadHashDropboxSha256(): UByteArray? {
        mutex.withLock {
            return currentUploadHashDropboxSha256?.finalize()

        }
    }

    suspend fun finalizeCurrentUploadHashQuickXor(): UByteArray? {
        mutex.withLock {
            return currentUploadHashQuickXor?.finalize()

        }
    }

    /**
     * Each upload state is cast to its matching RunningHash subtype. Null stays null, but a state
     * of another subtype throws ClassCastException while the lock is held.
     */
    suspend fun snapshot(): SnapshotOfUploadState {
        mutex.withLock {
            return SnapshotOfUploadState(
                bytesTransferred = bytesTransferred,
                currentSourceHashState = currentSourceHash?.currentState,
                currentUploadHashState = HashHolder(
                    sha256RunningHash = currentUploadHashSha256?.currentState as RunningHash.Sha256RunningHash?,
                    quickXorRunningHash = currentUploadHashQuickXor?.currentState as RunningHash.QuickXorRunningHash?,
                    dropboxSha256RunningHash = currentUploadHashDropboxSha256?.currentState as RunningHash.DropboxSha256RunningHash?
                ),
                uploadUrl = uploadUrl
            )
        }
    }

    suspend fun setUploadUrl(url: String) {
        mutex.withLock {
            uploadUrl = url
        }
    }

    suspend fun getUploadUrl(): String? {
        mutex.withLock {
            return uploadUrl
        }
    }
}
