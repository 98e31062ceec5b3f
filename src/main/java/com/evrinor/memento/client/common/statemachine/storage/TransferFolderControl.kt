/*
 * Tracks one folder transfer: files still waiting, files running with their TransferControl, files
 * done, the coroutine Job driving the transfer and an aborted flag. Every method except
 * waitForAllTransfersToComplete works on this state under one Mutex. The expected order is
 * addInitialFileTransferList once, then addTransfer to move each file from waiting to running,
 * then completeTransfer to move it to transferred. pause and cancel set the aborted flag, cancel
 * the Job and forward the call to each running TransferControl.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.SnapshotOfUploadFolderState
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.utils.logging.LoggerFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Running transfers are keyed by source file and destination folder together, so one file sent to
 * two folders counts as two entries.
 */
data class TransferFolderControl(
    private var transferJob: Job? = null,
    private val runningTransferControlMap: MutableMap<Pair<MementoFile, MementoFolder>, TransferControl>,
    internal val filesLeftToTransfer: MutableMap<MementoFile, MementoFolder>,
    internal val filesTransferred: MutableMap<MementoFile, MementoFolder>,
    private var isInitialized: Boolean = false,
    private var isAborted: Boolean = false
) {
    private val mutex = Mutex()


    internal suspend fun addInitialFileTransferList(filesLeftToTransfer: Map<MementoFile, MementoFolder>) {
        mutex.withLock {
            // A second call throws, so the initial list is loaded at most once.
            if (isInitialized) {
                throw RuntimeException("Already initialized")
            }
            this.filesLeftToTransfer.putAll(filesLeftToTransfer)
            isInitialized = true
        }
    }

    internal suspend fun addTransfer(sourceFile: MementoFile, destinationFolder: MementoFolder, transferControl: TransferControl): MementoFolder? {
        return mutex.withLock {
            runningTransferControlMap.put(Pair(sourceFile, destinationFolder), transferControl)
            // Returns the folder the file was waiting for, or null if it was not in the waiting
            // list.
            filesLeftToTransfer.remove(sourceFile)
        }
    }

    internal suspend fun completeTransfer(sourceFile: MementoFile, destinationFolder: MementoFolder): MementoFolder? {
        return mutex.withLock {
            runningTransferControlMap.remove(Pair(sourceFile, destinationFolder))
            // Returns the destination already recorded for this file, or null on its first
            // completion.
            filesTransferred.put(sourceFile, destinationFolder)

        }
    }
    suspend fun getFilesLeftToTransferCount(): Int {
        return mutex.withLock {
            filesLeftToTransfer.size
        }
    }

    suspend fun getTransferredFilesCount(): Int {
        return mutex.withLock {
            filesTransferred.size
        }
    }

    suspend fun pause(): SnapshotOfUploadFolderState? {
        return mutex.withLock {
            // The flag and the Job cancellation happen even before initialization, so isAborted
            // reports true either way.
            isAborted = true
            transferJob?.cancel(CancellationException("Pause folder transfer requested"))
            if (!isInitialized) {
                // Before initialization, running transfers are not paused and no snapshot is
                // built.
                return@withLock null
            }
            // Pause every running transfer and collect its snapshot
            val snapShotMap = runningTransferControlMap.mapValues {
                it.value.pause()
            }
            SnapshotOfUploadFolderState(
                isInitialized,
                filesLeftToTransfer.toMap(),
                filesTransferred.toMap(),
                snapShotMap
            )
        }
    }

    suspend fun cancel() {
        mutex.withLock {
            logger.debug("Cancelling folder transfer.")
            isAborted = true
            transferJob?.cancel(CancellationException("Cancel folder transfer requested"))

            // Unlike pause, cancel does not check initialization and returns nothing.
            runningTransferControlMap.values.forEach { it.cancel() }
        }
    }

    suspend fun isAborted(): Boolean {
        return mutex.withLock {
            isAborted
        }
    }

    internal suspend fun abortBecauseOfFailure() {
        mutex.withLock {
            isAborted = true
        }
    }

    internal suspend fun setJob(job: Job) {
        mutex.withLock {
            this.transferJob = job
        }
    }

    // Waits on a copy of the running transfers, without holding the lock
    suspend fun waitForAllTransfersToComplete() {
        // Transfers added after this copy is taken are not awaited.
        val runningTransferControlMapCopy = runningTransferControlMap.toMap()
        for (entry in runningTransferControlMapCopy.entries) {
            entry.value.waitForCompletion()
        }
    }

    internal companion object {
        val logger = LoggerFactory.createLogger("TransferFolderControl")
    }

}
