package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.SnapshotOfUploadState
import com.evrinor.memento.common.components.VolatileUploadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

data class TransferControl(
    private val downloadJob: Job,
    private val uploadJob: Job,
    private val doneMutex: Mutex,
    private val volatileUploadState: VolatileUploadState
) {

    suspend fun pause(): SnapshotOfUploadState {
        // Cancellation is requested on both jobs before waiters are released, so waiters resume
        // only after it.
        downloadJob.cancel(CancellationException("Pause requested"))
        uploadJob.cancel(CancellationException("Pause requested"))
        // The snapshot is taken once both have stopped, so it counts what an upload still finishing
        // (a chunk sent without cancellation) has added.
        join()
        // Releases anyone suspended in waitForCompletion
        if (doneMutex.isLocked) {
            doneMutex.unlock()
        }
        return volatileUploadState.snapshot()
    }

    fun cancel() {
        downloadJob.cancel(CancellationException("Transfer cancellation requested"))
        uploadJob.cancel(CancellationException("Transfer cancellation requested"))
        // Releases anyone suspended in waitForCompletion
        if (doneMutex.isLocked) {
            doneMutex.unlock()
        }
    }

    /** Suspends until both jobs have ended, e.g. after a cancel, so nothing writes any more. */
    suspend fun join() {
        downloadJob.join()
        uploadJob.join()
    }

    /**
     * Suspends until doneMutex is unlocked. Returns at once if the mutex is not locked, and keeps
     * it locked after returning.
     */
    suspend fun waitForCompletion() {
        doneMutex.lock()
    }
}
