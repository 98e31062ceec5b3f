/*
 * Copies files and folders between remote storage controllers by streaming a download into an
 * upload through a shared in-memory channel. transferFile starts a download job, an upload job and
 * a progress poller in one unconfined supervisor scope, and wires their completion handlers so
 * that a real failure in one cancels the other. It returns a TransferControl whose mutex is
 * unlocked once onSuccess or onFailure has run. The two prepare functions build the
 * VolatileUploadState that carries running hashes, either fresh for the destination's controller
 * type or restored from a snapshot so that a paused upload can resume. transferFolder queues files
 * and runs transferFile on them one at a time, stopping at the first failure and reporting
 * aggregate progress every two seconds.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.components.DropboxRemoteStorageController
import com.evrinor.memento.common.components.GoogleRemoteStorageController
import com.evrinor.memento.common.components.OneDriveRemoteStorageController
import com.evrinor.memento.common.components.SnapshotOfUploadFolderState
import com.evrinor.memento.common.components.SnapshotOfUploadState
import com.evrinor.memento.common.components.VolatileUploadState
import com.evrinor.memento.common.model.DropboxHashAlgorithm
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.GoogleHashAlgorithm
import com.evrinor.memento.common.model.MicrosoftHashAlgorithm
import com.evrinor.memento.common.model.MicrosoftHashType
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import com.evrinor.memento.common.util.OkioSimpleTransferChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Returns as soon as the jobs are launched, without waiting for the transfer. Callers wait on the
 * returned control, as transferFolder does with waitForCompletion. When a snapshot is given, both
 * the download offset and the upload state resume from it.
 */
fun UserFileStorageSubMachine.transferFile(
    source: MementoFile,
    destination: MementoFolder,
    overrideName: String?,
    overwrite: Boolean,
    expectedSourceHashAndAlgorithm: FileHashAndAlgorithm? = null,
    snapshotOfUploadState: SnapshotOfUploadState?,
    onFailure: suspend (cause: Throwable) -> Unit,
    onProgress: suspend (bytesTransferred: ULong) -> Unit,
    onSuccess: suspend () -> Unit
): TransferControl {
    if (snapshotOfUploadState != null) {
        logger.debug("Resuming transfer from ${source.location.provideFileId().confidential()} to ${destination.location.provideFileId().confidential()}")
        logger.debug("Resuming from byte ${snapshotOfUploadState.bytesTransferred}")
    }
    // The download side writes into this channel and the upload side reads from it, so both jobs
    // must run concurrently in the same scope.
    val okioSimpleTransferChannel = OkioSimpleTransferChannel()

    // Starts locked, unlocked once the transfer has succeeded or failed
    val transferDoneMutex = Mutex(true)
    // With a SupervisorJob, a failing child does not cancel its siblings. That is why the
    // completion handlers below cancel the peer job explicitly; this handler only logs what
    // escapes.
    val handler = CoroutineExceptionHandler { context, exception ->
        logger.debug("Transfer supervisor job caught exception $exception")
        exception.printStackTrace()
    }
    val supervisorJob = SupervisorJob()
    // Unconfined lets each launched child run on the calling thread until its first suspension.
    val coroutineScope =
        CoroutineScope(Dispatchers.Unconfined + supervisorJob + handler)

    // The download restarts at the snapshot's byte count. For example, a snapshot at 4096 bytes
    // makes getFileData begin at offset 4096, matching the bytes the upload already has.
    val downloadJob: Job = coroutineScope.launch {
        source.storageController!!.getFileData(
            source,
            snapshotOfUploadState?.bytesTransferred ?: 0u,
            coroutineScope,
            okioSimpleTransferChannel
        )
    }


    // Built before the upload is launched, because the upload job and the progress poller both
    // read the same instance.
    val volatileUploadState = if (snapshotOfUploadState == null) {
        prepareFreshVolatileUploadState(destination, expectedSourceHashAndAlgorithm)
    } else {
        prepareVolatileUploadStateFromSnapshot(destination, expectedSourceHashAndAlgorithm, snapshotOfUploadState)
    }

    val uploadJob = coroutineScope.launch {
        destination.uploadFile(
            parent = destination,
            name = overrideName ?: source.name,
            fileSize = source.size,
            okioSimpleSource = okioSimpleTransferChannel,
            overwrite = overwrite,
            expectedSourceHashAndAlgorithm = expectedSourceHashAndAlgorithm,
            snapshotOfUploadState = snapshotOfUploadState,
            uploadState = volatileUploadState
        )
    }


    // Polls every 2 seconds and loops until one of the completion handlers below cancels it.
    val progressReporterJob = coroutineScope.launch {
        while (true) {
            delay(2000)
            onProgress(volatileUploadState.getBytesTransferred())
        }
    }

    // A normal finish of the download does nothing here, because success is decided only by the
    // upload job. A CancellationException, for example one caused by an upload failure, is not
    // reported again as a failure.
    downloadJob.invokeOnCompletion {
        logger.debug("Download job completed. Exception? $it")
        if (it != null) {
            if (it !is CancellationException) {
                if (uploadJob.isActive) {
                    uploadJob.cancel(CancellationException("Download job failed because of $it"))
                }
                // Launched as a coroutine because a completion handler cannot call the suspending
                // onFailure.
                coroutineScope.launch {
                    onFailure(it)
                    transferDoneMutex.unlock()
                }
            }
            if (progressReporterJob.isActive) {
                progressReporterJob.cancel(CancellationException("Cancelling because of $it"))
            }
        }
    }

    // A final progress report is sent on every outcome, so listeners see the last byte count even
    // though the poller is cancelled.
    uploadJob.invokeOnCompletion {
        logger.debug("Upload job completed. Exception? $it")
        coroutineScope.launch {
            onProgress(volatileUploadState.getBytesTransferred())
        }
        if (it == null) {
            // The done mutex is unlocked only after onSuccess returns, so waiters see the
            // callback's effects.
            coroutineScope.launch {
                onSuccess()
                transferDoneMutex.unlock()
            }
            progressReporterJob.cancel(CancellationException("Transfer completed"))
        } else {
            // As with the download, only non-cancellation failures trigger onFailure and cancel
            // the other side.
            if (it !is CancellationException) {
                if (downloadJob.isActive) {
                    downloadJob.cancel(CancellationException("Upload job failed because of $it"))
                }
                coroutineScope.launch {
                    onFailure(it)
                    transferDoneMutex.unlock()
                }
            }
            if (progressReporterJob.isActive) {
                progressReporterJob.cancel(CancellationException("Cancelling because of $it"))
            }
        }
    }


    progressReporterJob.invokeOnCompletion {
        logger.debug("Progress job completed, Exception? $it")
    }

    return TransferControl(
        downloadJob = downloadJob,
        uploadJob = uploadJob,
        doneMutex = transferDoneMutex,
        volatileUploadState = volatileUploadState
    )
}

/**
 * Picks the upload hash algorithms from the destination controller type. Dropbox gets its own
 * SHA-256 variant, Google gets SHA-256, and OneDrive gets both SHA-256 and QuickXor. Any other
 * controller gets no upload hash.
 */
fun prepareFreshVolatileUploadState(
    destination: MementoFolder,
    expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?
): VolatileUploadState {
    // Null when no expected source hash is given or it carries no algorithm factory; in that case
    // no source hash is computed.
    val sourceRunningHash = expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm()
    // For OneDrive, currentUploadHashSha256 holds the SHA-256 state and currentUploadHashQuickXor
    // holds the QuickXor state.
    val freshVolatileState = when (destination.storageController) {
        is DropboxRemoteStorageController -> {
            VolatileUploadState(currentUploadHashDropboxSha256 = DropboxHashAlgorithm())
        }
        is GoogleRemoteStorageController -> {
            VolatileUploadState(currentUploadHashSha256 = GoogleHashAlgorithm())
        }
        is OneDriveRemoteStorageController -> {
            VolatileUploadState(
                currentUploadHashSha256 = MicrosoftHashAlgorithm(MicrosoftHashType.SHA256),
                currentUploadHashQuickXor = MicrosoftHashAlgorithm(MicrosoftHashType.QUICK_XOR)
            )
        }
        else -> {
            VolatileUploadState()
        }
    }.copy(
        currentSourceHash = sourceRunningHash
    )
    return freshVolatileState
}

/**
 * Mirrors prepareFreshVolatileUploadState, but seeds each hash with the running state saved in the
 * snapshot and carries over the byte count and upload URL so that the upload continues in the same
 * session. The !! operators require the snapshot to hold the running hash needed by the
 * destination type; otherwise a NullPointerException is thrown.
 */
fun prepareVolatileUploadStateFromSnapshot(
    destination: MementoFolder,
    expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
    snapshotOfUploadState: SnapshotOfUploadState
): VolatileUploadState {
    val sourceRunningHash = expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm()
    val sourceHashState = snapshotOfUploadState.currentSourceHashState
    // Without saved source hash state, the source hash starts from empty even though bytes are
    // skipped. Without an expected hash, the saved state is dropped.
    if (sourceHashState != null) {
        sourceRunningHash?.initializeWithSpecificHash(sourceHashState)
    }

    val state = when (destination.storageController) {
        is DropboxRemoteStorageController -> {
            val hash = DropboxHashAlgorithm()
            hash.initializeWithSpecificHash(
                snapshotOfUploadState.currentUploadHashState!!.dropboxSha256RunningHash!!
            )
            VolatileUploadState(
                bytesTransferred = snapshotOfUploadState.bytesTransferred,
                currentSourceHash = sourceRunningHash,
                currentUploadHashDropboxSha256 = hash,
                uploadUrl = snapshotOfUploadState.uploadUrl
            )
        }
        is GoogleRemoteStorageController -> {
            val hash = GoogleHashAlgorithm()
            hash.initializeWithSpecificHash(
                snapshotOfUploadState.currentUploadHashState!!.sha256RunningHash!!
            )
            VolatileUploadState(
                bytesTransferred = snapshotOfUploadState.bytesTransferred,
                currentSourceHash = sourceRunningHash,
                currentUploadHashSha256 = hash,
                uploadUrl = snapshotOfUploadState.uploadUrl
            )
        }
        is OneDriveRemoteStorageController -> {
            val hashSha256 = MicrosoftHashAlgorithm(MicrosoftHashType.SHA256)
            // OneDrive restores both hashes, and the SHA-256 one again goes into
            // currentUploadHashSha256.
            hashSha256.initializeWithSpecificHash(
                snapshotOfUploadState.currentUploadHashState!!.sha256RunningHash!!
            )
            val hashQuickXor = MicrosoftHashAlgorithm(MicrosoftHashType.QUICK_XOR)
            hashQuickXor.initializeWithSpecificHash(
                snapshotOfUploadState.currentUploadHashState!!.quickXorRunningHash!!
            )
            VolatileUploadState(
                bytesTransferred = snapshotOfUploadState.bytesTransferred,
                currentSourceHash = sourceRunningHash,
                currentUploadHashSha256 = hashSha256,
                currentUploadHashQuickXor = hashQuickXor,
                uploadUrl = snapshotOfUploadState.uploadUrl
            )
        }
        else -> {
            // Unknown controllers resume with byte count and URL only, without upload hashes.
            VolatileUploadState(
                bytesTransferred = snapshotOfUploadState.bytesTransferred,
                currentSourceHash = sourceRunningHash,
                uploadUrl = snapshotOfUploadState.uploadUrl
            )
        }
    }
    return state
}


/**
 * Launches the copy and returns its control at once. Files are transferred strictly one after
 * another, and progress counts only files that have finished completely.
 */
suspend fun UserFileStorageSubMachine.transferFolder(
    source: MementoFolder,
    destinationFolder: MementoFolder,
    modificationsToApply: Set<ModifyDuringTransfer> = setOf(),
    snapshotOfUploadFolderState: SnapshotOfUploadFolderState?,
    onFailure: TransferFolderFailure,
    onProgress: TransferFolderProgress,
    onSuccess: TransferFolderSuccess
): TransferFolderControl {
    // Same supervisor-scope pattern as transferFile, so a failing child is logged rather than
    // cancelling the scope.
    val supervisorJob = SupervisorJob()
    val handler = CoroutineExceptionHandler { _, exception ->
        logger.debug("Transfer folder supervisor job caught exception $exception")
        exception.printStackTrace()
    }
    val coroutineScope =
        CoroutineScope(Dispatchers.Unconfined + supervisorJob + handler)

    // Counts files still waiting, files paused mid-upload and files already transferred
    var totalNumberOfFilesToCopy: UInt =
        (snapshotOfUploadFolderState?.filesLeftToTransfer?.size?.toUInt() ?: 0u) +
            (snapshotOfUploadFolderState?.individualUploadStateMap?.size?.toUInt() ?: 0u) +
            (snapshotOfUploadFolderState?.filesTransferred?.size?.toUInt() ?: 0u)

    // reduce throws on an empty list, which is why each sum below is guarded by an emptiness
    // check. For example, finished files of 10 and 30 bytes give 40.
    val bytesTransferredAtTransferInit: ULong =
        if (snapshotOfUploadFolderState?.filesTransferred?.isNotEmpty() == true) {
            snapshotOfUploadFolderState.filesTransferred.keys
                .map { it.size }
                .reduce { acc, fileSize -> acc + fileSize }
        } else {
            0u
        }
    // Paused files are counted at their full size, not at the bytes already sent, because only the
    // total is needed here.
    val bytesPausedAtTransferInit: ULong =
        if (snapshotOfUploadFolderState?.individualUploadStateMap?.values?.isNotEmpty() == true) {
            snapshotOfUploadFolderState.individualUploadStateMap.keys
                .map { it.first.size }
                .reduce { acc, bytesTransferred -> acc + bytesTransferred }
        } else {
            0u
        }
    val bytesLeftToTransfer: ULong =
        if (snapshotOfUploadFolderState?.filesLeftToTransfer?.keys?.isNotEmpty() == true) {
            snapshotOfUploadFolderState.filesLeftToTransfer.keys
                .map { it.size }
                .reduce { acc, fileSize -> acc + fileSize }
        } else {
            0u
        }
    // A var because a fresh run adds each collected file's size inside transferJob.
    var totalBytesToTransfer: ULong =
        bytesLeftToTransfer + bytesPausedAtTransferInit + bytesTransferredAtTransferInit

    val fileCopyQueue = ArrayDeque<Pair<MementoFile, MementoFolder>>()
    // The last argument is true only when a snapshot was given. Remaining and finished maps are
    // copied, so the snapshot itself is not mutated.
    val transferFolderControl = TransferFolderControl(
        null,
        mutableMapOf(),
        snapshotOfUploadFolderState?.filesLeftToTransfer?.toMutableMap() ?: mutableMapOf(),
        snapshotOfUploadFolderState?.filesTransferred?.toMutableMap() ?: mutableMapOf(),
        snapshotOfUploadFolderState != null
    )
    // Assigned inside transferJob, so it stays null if that job fails before starting the poller;
    // the completion handler therefore uses a safe call.
    var progressJob: Job? = null

    val transferJob = coroutineScope.launch {
        // Only a fresh run walks the source folder. A resumed run takes its file list and totals
        // entirely from the snapshot.
        if (snapshotOfUploadFolderState == null) {
            val collected = source.collectFilesForTransfer(destinationFolder, modificationsToApply)
            collected.forEach { (file, _) ->
                totalBytesToTransfer += file.size
                totalNumberOfFilesToCopy++
            }
            transferFolderControl.addInitialFileTransferList(collected.toMap())
        }
        // Files paused mid-upload go first, each resuming from its own snapshot.
        fileCopyQueue.addAll(snapshotOfUploadFolderState?.individualUploadStateMap?.keys.orEmpty())
        // Queued after the paused files.
        fileCopyQueue.addAll(transferFolderControl.filesLeftToTransfer.toList())

        // Reports the byte sum of completed files only, so the file in flight adds nothing until
        // it finishes. The final false marks the report as not the last one.
        progressJob = coroutineScope.launch {
            while (true) {
                delay(2000)
                onProgress(
                    transferFolderControl.filesTransferred.keys.fold(0uL) { acc, file -> acc + file.size },
                    transferFolderControl.filesTransferred.size.toUInt(),
                    totalBytesToTransfer,
                    totalNumberOfFilesToCopy,
                    false
                )
            }
        }

        while (fileCopyQueue.isNotEmpty()) {
            val (file, target) = fileCopyQueue.removeFirst()
            // Captured through onFailure because transferFile reports errors by callback rather
            // than by throwing.
            var failure: Throwable? = null
            // Only paused files find a snapshot under their (file, target) key; all others start
            // from byte 0.
            val transferControl = transferFile(
                source = file,
                destination = target,
                overrideName = null,
                overwrite = false,
                snapshotOfUploadState = snapshotOfUploadFolderState?.individualUploadStateMap?.get(file to target),
                onFailure = { cause -> failure = cause },
                onProgress = { },
                onSuccess = { }
            )
            transferFolderControl.addTransfer(file, target, transferControl)
            // Suspends until the done mutex is unlocked, which happens only after onSuccess or
            // onFailure has run, so failure is already set by then.
            transferControl.waitForCompletion()
            // Rethrowing ends transferJob, which skips the remaining queue and routes the cause to
            // onFailure through the completion handler.
            failure?.let { throw it }
            // Recorded only after a successful transfer, so a failed file stays in the remaining
            // list.
            transferFolderControl.completeTransfer(file, target)
        }
    }
    // Attached after launch; with an unconfined dispatcher the job may already have started
    // running by this point.
    transferFolderControl.setJob(transferJob)

    // A cancelled transferJob also arrives here with a CancellationException, so, unlike in
    // transferFile, a cancellation reaches onFailure.
    transferJob.invokeOnCompletion { throwable ->
        logger.debug("Transfer folder coroutine completed. Exception? $throwable")
        coroutineScope.launch {
            // Stops the poller before the final report, whose true flag marks it as the last one.
            progressJob?.cancel()
            onProgress(
                transferFolderControl.filesTransferred.keys.fold(0uL) { acc, file -> acc + file.size },
                transferFolderControl.filesTransferred.size.toUInt(),
                totalBytesToTransfer,
                totalNumberOfFilesToCopy,
                true
            )
            if (throwable == null) {
                onSuccess()
            } else {
                onFailure(throwable)
            }
        }
    }
    return transferFolderControl
}
