/*
 * Two reducers for copy and move transfers. handleTransferOperationAction turns pause, resume and
 * cancel requests into flag changes on the operation plus launched work, and handleTransferResult
 * folds the results back into state. A pause takes this path: PauseOperation marks the operation
 * pausing and launches control.pause(). The snapshot returned is stored by
 * AddUploadSnapshotToOperation or AddUploadFolderSnapshotToOperation, and then CopyPaused or
 * MovePaused marks it paused. The metered-connection actions reuse this path by sending
 * PauseOperation and ResumeOperation themselves, and the private helpers at the end copy flags and
 * progress into whichever of the four transfer operation classes an operation is.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.CancelOperation
import com.evrinor.common.statemachine.OperationAction
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.PauseAllTransfers
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.common.statemachine.ResumeAllPausedTransfers
import com.evrinor.common.statemachine.ResumeOperation
import com.evrinor.memento.client.common.util.KeepaliveUtil
import com.evrinor.memento.common.localization.MementoStrings

/**
 * Pause, resume and cancel of the transfers among this state's operations, one or all at once. A
 * transfer within one storage has no control and runs to its end.
 */
internal suspend fun UserFileStorageSubMachine.handleTransferOperationAction(
    substate: UserFileStorageState,
    action: OperationAction
): UserFileStorageState {
    val running = substate.operations.runningOperationsMap
    return when (action) {
        is PauseOperation -> {
            val operation = running[action.operationId]
            // A second pause while one is still pausing, or on a paused operation, returns the
            // state unchanged, so pause() is never launched twice for one operation.
            if (operation !is PausableDuringTransfer || operation.isTransferPaused || operation.isTransferPausing) return substate
            val id = action.operationId
            val isMove = operation is MovingFileOperation || operation is MovingFolderOperation
            if (operation is FileTransferOperation) {
                // A file transfer without a transferControl, and at 626 a folder transfer without
                // a folder control, cannot be paused and keeps its state.
                val control = operation.transferControl ?: return substate
                launchInSubMachineScope {
                    // Within one launch the snapshot is processed before the paused action, so the
                    // operation already holds its snapshot when it is marked paused.
                    superMachine.process(AddUploadSnapshotToOperation(id, control.pause()))
                    superMachine.process(if (isMove) MovePaused(id) else CopyPaused(id))
                }
            } else {
                val control = operation.folderControl() ?: return substate
                launchInSubMachineScope {
                    superMachine.process(AddUploadFolderSnapshotToOperation(id, control.pause()))
                    superMachine.process(if (isMove) MovePaused(id) else CopyPaused(id))
                }
            }
            // The flags change at once, before the launched pause ends: pausing true, paused
            // false. userInitiated is recorded here, because CopyPaused reads it to decide whether
            // to resume automatically and ConnectionIsNotMetered reads it to leave user pauses
            // alone.
            substate.copy(operations = substate.operations.updateOperation(id) {
                it.withTransferFlags(pausing = true, paused = false, userInitiated = action.isUserInitiated)
            })
        }
        is ResumeOperation -> {
            val operation = running[action.operationId]
            // Only a fully paused operation resumes; a ResumeOperation that arrives while the
            // operation is still pausing is dropped.
            if (operation !is PausableDuringTransfer || !operation.isTransferPaused) return substate
            val id = action.operationId
            launchInSubMachineScope {
                // Resuming sends a new request carrying the source, the destination folder and,
                // for a file, whether it is a move; any pausable operation that is not a file
                // transfer is taken as a folder transfer.
                superMachine.process(
                    when (operation) {
                        is FileTransferOperation -> UserRequestedResumeFileTransfer(id, operation.file, operation.destinationFolder, operation is MovingFileOperation)
                        else -> (operation as FolderTransferOperation).let { UserRequestedResumeFolderTransfer(id, it.folder, it.destinationFolder) }
                    }
                )
            }
            // All three flags are cleared, including userInitiated, so a later automatic pause
            // starts from a clean record.
            substate.copy(operations = substate.operations.updateOperation(id) {
                it.withTransferFlags(pausing = false, paused = false, userInitiated = false)
            })
        }
        is CancelOperation -> {
            // Only an operation with a live file or folder control can be cancelled; an unknown id
            // gives null for both controls and leaves the state unchanged.
            val operation = running[action.operationId]
            val fileControl = (operation as? FileTransferOperation)?.transferControl
            val folderControl = operation?.folderControl()
            if (fileControl == null && folderControl == null) return substate
            val (destination, name) = when (operation) {
                is FileTransferOperation -> operation.destinationFolder to operation.destinationName
                else -> (operation as FolderTransferOperation).let { it.destinationFolder to it.destinationName }
            }
            // What the transfer has written so far goes, once its jobs have ended.
            launchInSubMachineScope {
                // The file job is cancelled and joined before the deletion below, so nothing is
                // written after the partial item is removed; the folder control is only cancelled.
                fileControl?.let { it.cancel(); it.join() }
                folderControl?.cancel()
                // Removes every item in the destination folder that bears the destination name,
                // not just the first match.
                destination.listFileItems().filter { it.name == name }.forEach { it.delete(true) }
            }
            // The keepalive stops and the operation is completed as CANCELLED right away, without
            // waiting for the launched cleanup.
            KeepaliveUtil.stopKeepalive()
            substate.copy(
                operations = substate.operations.completeOperation(
                    action.operationId,
                    OperationStatus.CANCELLED,
                    EvriNorStrings.commonStrings.cancelled
                )
            )
        }
        is PauseAllTransfers, is ResumeAllPausedTransfers -> {
            val pause = action is PauseAllTransfers
            // PauseAll picks operations neither paused nor pausing, and ResumeAll picks paused
            // ones that are not pausing. Example: with A paused, B running and C pausing, PauseAll
            // sends PauseOperation for B only and ResumeAll sends ResumeOperation for A only. Each
            // goes through the single-operation branch and its checks, while this branch returns
            // the state unchanged.
            val ids = running.filterValues { it is PausableDuringTransfer && it.isTransferPaused != pause && !it.isTransferPausing }.keys
            launchInSubMachineScope {
                ids.forEach { superMachine.process(if (pause) PauseOperation(it) else ResumeOperation(it)) }
            }
            substate
        }
        else -> substate
    }
}

/**
 * The results of transfers (progress, snapshots, pause, success, failure), the user's dismissal of
 * a transfer's problems, and the metered state of the connection.
 */
internal suspend fun UserFileStorageSubMachine.handleTransferResult(
    substate: UserFileStorageState,
    action: FileStorageAction
): UserFileStorageState {
    val operations = substate.operations
    // update and complete skip ids that are no longer running, so a progress update or result
    // arriving after a cancel is dropped.
    fun update(id: UInt, block: (RemoteStorageOperationType) -> RemoteStorageOperationType) =
        if (operations.runningOperationsMap.containsKey(id)) substate.copy(operations = operations.updateOperation(id, block)) else substate
    fun complete(id: UInt, status: OperationStatus, message: String) =
        if (operations.runningOperationsMap.containsKey(id)) substate.copy(operations = operations.completeOperation(id, status, message)) else substate
    return when (action) {
        is TransferProgressUpdate -> update(action.operationId) { it.withProgress(action) }
        is AddUploadSnapshotToOperation -> update(action.operationId) {
            // File snapshots go only to file operations and folder snapshots only to folder
            // operations; any other operation is returned unchanged.
            when (it) {
                is CopyingFileOperation -> it.copy(snapshotOfUploadState = action.snapshotOfUploadState)
                is MovingFileOperation -> it.copy(snapshotOfUploadState = action.snapshotOfUploadState)
                else -> it
            }
        }
        is AddUploadFolderSnapshotToOperation -> update(action.operationId) {
            when (it) {
                is CopyingFolderOperation -> it.copy(snapshotOfUploadFolderState = action.snapshotOfUploadFolderState)
                is MovingFolderOperation -> it.copy(snapshotOfUploadFolderState = action.snapshotOfUploadFolderState)
                else -> it
            }
        }
        is CopyPaused, is MovePaused -> {
            KeepaliveUtil.stopKeepalive()
            val id = if (action is CopyPaused) action.operationId else (action as MovePaused).operationId
            val paused = operations.runningOperationsMap[id]
            // The operation resumes at once when the connection is not metered and the user did
            // not ask for the pause. A pause sent by ConnectionIsMetered is also not
            // user-initiated, but it stays because isNetworkMeteredAndId is 1 at that time. An id
            // that is no longer running yields null here and launches nothing.
            if (substate.isNetworkMeteredAndId == null && paused is PausableDuringTransfer && !paused.isUserInitiated) {
                launchInSubMachineScope { superMachine.process(ResumeOperation(id)) }
            }
            // Marks the operation paused and no longer pausing, and keeps its userInitiated value.
            update(id) { it.withTransferFlags(pausing = false, paused = true, userInitiated = (it as PausableDuringTransfer).isUserInitiated) }
        }
        is CopySuccess, is MoveSuccess -> {
            // A move refreshes both the destination and the source storage. Example: a move within
            // storage s1 gives listOf(s1, s1), which distinct() reduces to one refresh.
            val (id, storageIds) = if (action is CopySuccess) action.operationId to listOf(action.destinationFolder.storageControllerId)
            else (action as MoveSuccess).let { it.operationId to listOf(it.destinationFolder.storageControllerId, it.sourceFileItem.storageControllerId) }
            launchInSubMachineScope { storageIds.distinct().forEach { superMachine.process(UserRefreshedSingleStorage(it)) } }
            complete(id, OperationStatus.SUCCESS, MementoStrings.mementoUserStorageSubMachineStrings.success)
        }
        is CopyFailure -> complete(action.operationId, OperationStatus.FAILURE, action.reason)
        is MoveFailure -> complete(action.operationId, OperationStatus.FAILURE, action.reason)
        is UserRequestedCancelTransfer -> substate.copy(
            transferProblemMap = substate.transferProblemMap - action.transferId,
            sourceProblemMap = substate.sourceProblemMap - action.transferId
        )
        is ConnectionIsMetered -> {
            // Transfers to or from a cloud account pause until the user allows them, except those
            // always allowed; those always denied pause without asking.
            val toPause = operations.runningOperationsMap.filter { (id, operation) ->
                id !in substate.transfersAlwaysPermittedForMetered && operation is PausableDuringTransfer &&
                    !operation.isTransferPaused && ((operation as? FileTransferOperation)?.transferControl ?: operation.folderControl()) != null
            }.keys
            // The toPause filter skips operations that are already paused, but not those still
            // pausing; PauseOperation's own check drops those.
            launchInSubMachineScope { toPause.forEach { superMachine.process(PauseOperation(it, isUserInitiated = false)) } }
            // A permission request is raised only if some paused id is not in
            // transfersAlwaysDeniedForMetered. Example: toPause {3, 4} with denied {3} leaves {4},
            // so a request with isRunningTransfer = true is made. With denied {3, 4} the previous
            // request is kept.
            substate.copy(
                isNetworkMeteredAndId = 1,
                meteredPermissionRequest = if ((toPause - substate.transfersAlwaysDeniedForMetered).isEmpty()) substate.meteredPermissionRequest
                else MeteredPermissionRequest(isRunningTransfer = true)
            )
        }
        is ConnectionIsNotMetered -> {
            // Resumes automatic pauses, whether finished or still pausing; a pause the user asked
            // for survives the change of connection.
            val toResume = operations.runningOperationsMap.filterValues {
                it is PausableDuringTransfer && (it.isTransferPaused || it.isTransferPausing) && !it.isUserInitiated
            }.keys
            // The waiting requests are captured before the list is cleared in the returned state,
            // so they are validated once, in the launched work.
            val waiting = substate.requestsWaitingForNonMeteredConnection
            launchInSubMachineScope {
                toResume.forEach { superMachine.process(ResumeOperation(it)) }
                validateFileTransferRequests(waiting)
            }
            // Drops a permission request made for running transfers, since those are being
            // resumed; any other pending request is kept.
            substate.copy(
                isNetworkMeteredAndId = null,
                meteredPermissionRequest = substate.meteredPermissionRequest?.takeIf { !it.isRunningTransfer },
                requestsWaitingForNonMeteredConnection = emptyList()
            )
        }
        else -> substate
    }
}

/**
 * Only folder operations carry a folder control; file operations hold theirs in transferControl,
 * and every other type gives null.
 */
private fun RemoteStorageOperationType.folderControl(): TransferFolderControl? = when (this) {
    is CopyingFolderOperation -> transferFolderControl
    is MovingFolderOperation -> transferFolderControl
    else -> null
}

/**
 * Only the four transfer classes can store the flags; any other operation type is returned
 * unchanged and silently keeps its old flags.
 */
private fun RemoteStorageOperationType.withTransferFlags(pausing: Boolean, paused: Boolean, userInitiated: Boolean): RemoteStorageOperationType =
    when (this) {
        is CopyingFileOperation -> copy(isTransferPausing = pausing, isTransferPaused = paused, isUserInitiated = userInitiated)
        is MovingFileOperation -> copy(isTransferPausing = pausing, isTransferPaused = paused, isUserInitiated = userInitiated)
        is CopyingFolderOperation -> copy(isTransferPausing = pausing, isTransferPaused = paused, isUserInitiated = userInitiated)
        is MovingFolderOperation -> copy(isTransferPausing = pausing, isTransferPaused = paused, isUserInitiated = userInitiated)
        else -> this
    }

private fun RemoteStorageOperationType.withProgress(update: TransferProgressUpdate): RemoteStorageOperationType {
    val strings = MementoStrings.mementoUserStorageSubMachineStrings
    val percent = update.percentageComplete
    // Example: filesCopied 3 and totalFiles 10 give "3/10". Only the folder operations use this
    // text, while the file operations get a description built from bytes alone.
    val files = "${update.filesCopied}/${update.totalFiles}"
    return with(update) {
        when (this@withProgress) {
            is CopyingFileOperation -> copy(progress = strings.copyFileOperationDescription(bytesCopied, totalBytes), progressPercentage = percent)
            is MovingFileOperation -> copy(progress = strings.moveFileOperationDescription(bytesCopied, totalBytes), progressPercentage = percent)
            is CopyingFolderOperation -> copy(
                progressFiles = files, progressPercentage = percent, sizeInBytes = totalBytes, totalFiles = totalFiles,
                stepDescription = strings.copyFolderOperationDescription(filesCopied, totalFiles, bytesCopied, totalBytes)
            )
            is MovingFolderOperation -> copy(
                progressFiles = files, progressPercentage = percent, sizeInBytes = totalBytes, totalFiles = totalFiles,
                stepDescription = strings.moveFolderOperationDescription(filesCopied, totalFiles, bytesCopied, totalBytes)
            )
            else -> this@withProgress
        }
    }
}
