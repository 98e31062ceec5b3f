/*
 * Turns user requests to copy, move or resume a file or folder transfer into new entries in the
 * storage substate's operation list, and starts the actual work. When source and destination share
 * a storage controller, the transfer runs in a coroutine launched in the sub-machine scope and
 * keeps no control handle. Otherwise a keepalive is started and transferFile or transferFolder
 * returns a control object, which is stored in the operation record so a later resume can replace
 * it. Both paths report progress, completion and failure through callbacks keyed by a random UInt
 * operation id. The two success handlers at the end optionally delete the source, send MoveSuccess
 * or CopySuccess to the super machine, then stop the keepalive.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.confidential
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.util.KeepaliveUtil
import com.evrinor.memento.common.components.UploadControl
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * Chooses the branch by the concrete action type and returns a copy of the substate. Each branch
 * builds or updates exactly one operation; the transfer itself runs in the background and reports
 * back through callbacks.
 */
@OptIn(ExperimentalUnsignedTypes::class)
suspend fun UserFileStorageSubMachine.handleFileTransferAction(
    superstate: SuperState,
    substate: UserFileStorageState,
    action: FileTransferAction
): UserFileStorageState = when (action) {
    is UserRequestedCopyOrMoveFile -> {
        val sourceFile = action.sourceFile
        val targetFolder = action.destinationFolder
        val overrideName = action.overrideName
        val overwrite = action.overwrite
        val isMove = action.isMove
        // The random id is the key in the operation map, the value stored in the metered sets and
        // the id captured by every callback below, so all of them refer to the same record.
        val operationId = Random.nextUInt()
        logger.debug("Preparing operation for file transfer ${sourceFile.location.provideFileId().confidential()}")
        // A transfer within one storage controller is launched as a coroutine with no control
        // handle, so the operation record gets a null transferControl.
        val transferControl: TransferControl? = if (sourceFile.storageControllerId == targetFolder.storageControllerId) {
            //Account Local move / copy
            launchInSubMachineScope {
                try {
                    // The sub-machine and the new id are passed in so the launched block can
                    // report on this operation after the handler has returned.
                    transferBlock(isMove, sourceFile, targetFolder, overrideName, overwrite, this@handleFileTransferAction, operationId)
                } catch (e: Exception) {
                    // Any exception from the local transfer is routed to the same failure handler
                    // the remote path uses, with the same id and move flag.
                    handleFileTransferFailure(e, operationId, isMove)
                }
            }
            null
        } else {
            val sourceFileSize = sourceFile.size
            val sourceFileSizeForProgress = if (sourceFileSize == 0UL) {
                //For an empty file we say its size is 1 so we don't divide by 0 in progress update
                1UL
            } else {
                sourceFileSize
            }
            // The keepalive is started only on this cross-controller path; both success handlers
            // in this file call stopKeepalive.
            KeepaliveUtil.startKeepalive()
            // The returned TransferControl is stored in the operation record. The callbacks
            // capture the file, folder, move flag and id so progress and completion can be matched
            // to this operation.
            transferFile(
                source = sourceFile,
                destination = targetFolder,
                overrideName = overrideName,
                overwrite = overwrite,
                expectedSourceHashAndAlgorithm = sourceFile.fileHashAndAlgorithm,
                snapshotOfUploadState = null,
                onSuccess = { handleFileTransferCompleted(sourceFile, targetFolder, isMove, operationId) },
                onProgress = { reportFileTransferProgress(it, operationId, sourceFile, sourceFileSizeForProgress) },
                onFailure = { handleFileTransferFailure(it, operationId, isMove) }
            )
        }
        val operations = substate.operations
        // Starts the record at zero progress with no pause pending. The single
        // ModifyDuringTransfer holding the override name and overwrite flag is what the resume
        // branch later reads back to rebuild the same transfer.
        val operation: RemoteStorageOperationType = if (action.isMove) {
            MovingFileOperation(
                file = sourceFile,
                destinationFolder = targetFolder,
                destinationName = overrideName ?: sourceFile.name,
                sizeInBytes = sourceFile.size,
                progress = "0",
                progressPercentage = 0.0,
                modificationsToApply = mutableSetOf(
                    ModifyDuringTransfer(
                        sourceFile,
                        newName = overrideName,
                        overwrite = overwrite
                    )
                ),
                isTransferPausing = false,
                isTransferPaused = false,
                isUserInitiated = false,
                uploadControl = UploadControl(),
                transferControl = transferControl
            )
        } else {
            // Same initial state as the move record, built positionally for source and
            // destination. With no override name, a source named "a.txt" gets "a.txt" as its
            // destination name.
            CopyingFileOperation(
                sourceFile,
                targetFolder,
                destinationName = overrideName ?: sourceFile.name,
                progress = "0",
                progressPercentage = 0.0,
                modificationsToApply = mutableSetOf(
                    ModifyDuringTransfer(
                        sourceFile,
                        newName = overrideName,
                        overwrite = overwrite
                    )
                ),
                isTransferPausing = false,
                isTransferPaused = false,
                isUserInitiated = false,
                uploadControl = UploadControl(),
                transferControl = transferControl
            )
        }
        // The operation is inserted under the id already captured by the callbacks, rather than
        // under a newly assigned one.
        val newOperations = operations.addOperationWithSpecificId(operationId, operation)
        // With meteredAlwaysDenied true and meteredAlwaysPermitted false, only the denied set
        // gains this id. With both flags true, the id is added to both sets.
        val transfersAlwaysDenied = if (action.meteredAlwaysDenied) {
            setOf(operationId)
        } else {
            emptySet()
        }
        val transfersAlwaysPermitted = if (action.meteredAlwaysPermitted) {
            setOf(operationId)
        } else {
            emptySet()
        }
        // The metered sets are unions with the existing sets, so earlier operations' entries are
        // kept.
        substate.copy(
            operations = newOperations,
            transfersAlwaysDeniedForMetered = substate.transfersAlwaysDeniedForMetered + transfersAlwaysDenied,
            transfersAlwaysPermittedForMetered = substate.transfersAlwaysPermittedForMetered + transfersAlwaysPermitted
        )
    }

    is UserRequestedResumeFileTransfer -> {
        // Precondition: the id must name a running FileTransferOperation. A missing entry makes
        // the !! throw NullPointerException, and another operation type makes the cast throw
        // ClassCastException.
        val oldOperation = substate.operations.runningOperationsMap[action.operationId]!! as FileTransferOperation
        val operationId = action.operationId
        val sourceFile = oldOperation.file
        val targetFolder = oldOperation.destinationFolder
        // The snapshot kept in the record is handed to transferFile so the upload state saved
        // before the pause is passed back in.
        val uploadingProgressSnapshot = oldOperation.snapshotOfUploadState

        // The move flag is recovered from the concrete record type, because the resume action does
        // not carry it.
        val isMove = when (oldOperation) {
            is MovingFileOperation -> true
            is CopyingFileOperation -> false
            else -> {
                throw RuntimeException("Unsupported operation type $oldOperation for transfer file resume.")
            }
        }

            val sourceFileSize = oldOperation.file.size
            val sourceFileSizeForProgress = if (sourceFileSize == 0UL) {
                //For an empty file we say its size is 1 so we don't divide by 0 in progress update
                1UL
            } else {
                sourceFileSize
            }
            val modificationsToApply = oldOperation.modificationsToApply
            // singleOrNull returns null when no modification matches the source or when several
            // do. The transfer then uses the original name and overwrite defaults to false.
            val modificationForThisFile = modificationsToApply.singleOrNull {
                it.fileItem == sourceFile
            }
            KeepaliveUtil.startKeepalive()
            // The resume always goes through transferFile, and the new TransferControl it returns
            // replaces the one stored in the record.
            val transferControl = transferFile(
                source = sourceFile,
                destination = targetFolder,
                overrideName = modificationForThisFile?.newName,
                overwrite = modificationForThisFile?.overwrite ?: false,
                expectedSourceHashAndAlgorithm = sourceFile.fileHashAndAlgorithm,
                snapshotOfUploadState = uploadingProgressSnapshot,
                onSuccess = { handleFileTransferCompleted(sourceFile, targetFolder, isMove, operationId) },
                onProgress = { reportFileTransferProgress(it, operationId, sourceFile, sourceFileSizeForProgress) },
                onFailure = { handleFileTransferFailure(it, operationId, isMove) }
            )
        // Only the control handle changes; progress, modifications and pause flags of the existing
        // record are kept by copy.
        val newOperations = substate.operations.updateOperation(operationId) {
            when (it) {
                is CopyingFileOperation -> {
                    it.copy(transferControl = transferControl)
                }

                is MovingFileOperation -> {
                    it.copy(transferControl = transferControl)
                }

                else -> throw RuntimeException("Unsupported operation $oldOperation")
            }
        }

        substate.copy(operations = newOperations)
    }

    is UserRequestedCopyOrMoveFolder -> {
        // The folder id plays the same role as the file id above, keying the record, the metered
        // sets and the callbacks.
        val operationId = Random.nextUInt()
        val sourceFolder = action.sourceFolder
        val targetFolder = action.destinationFolder
        val modifications = action.modificationDuringTransfer
        val isMove = action.isMove
        // The same-controller split as for files: a local coroutine with a null control, or a
        // remote transfer that returns a TransferFolderControl.
        val transferFolderControl: TransferFolderControl? =
            if (sourceFolder.storageControllerId == targetFolder.storageControllerId) {
                //Account Local move / copy
                launchInSubMachineScope {
                    try {
                        // The modification set from the action is passed through unchanged, so
                        // renames and overwrite choices for nested items reach the local transfer.
                        transferFolderContents(isMove, sourceFolder, targetFolder, modifications, this@handleFileTransferAction, operationId)
                    } catch (e: Exception) {
                        handleFolderTransferFailure(e, operationId, isMove)
                    }
                }
                null
            } else {
                KeepaliveUtil.startKeepalive()
                // Folder progress reports bytes and file counts together with their totals and a
                // done value, all forwarded with the operation id.
                transferFolder(
                    source = sourceFolder,
                    destinationFolder = targetFolder,
                    modificationsToApply = modifications,
                    snapshotOfUploadFolderState = null,
                    onSuccess = { handleFolderTransferCompleted(sourceFolder, targetFolder, isMove, operationId) },
                    onProgress = { bytes, files, totalBytes, totalFiles, done ->
                        reportFolderTransferProgress(bytes, files, totalBytes, totalFiles, done, operationId)
                    },
                    // A paused or cancelled transfer ends with a CancellationException, which is no failure.
                    onFailure = { if (it !is CancellationException) handleFolderTransferFailure(it, operationId, isMove) }
                )
            }
        val operations = substate.operations
        // The destination name comes from the modification whose item is the source folder itself.
        // For example, a rename of "Docs" to "Docs2" gives "Docs2"; with no such modification, or
        // with several, the folder keeps "Docs".
        val operation: RemoteStorageOperationType = if (action.isMove) {
            MovingFolderOperation(
                folder = sourceFolder,
                destinationFolder = targetFolder,
                destinationName = modifications.singleOrNull { it.fileItem == sourceFolder }?.newName ?: sourceFolder.name,
                progressFiles = "0",
                progressPercentage = 0.0,
                modificationsToApply = modifications,
                isTransferPausing = false,
                isTransferPaused = false,
                isUserInitiated = false,
                transferFolderControl = transferFolderControl,
            )
        } else {
            //Copy
            CopyingFolderOperation(
                folder = action.sourceFolder,
                destinationFolder = targetFolder,
                destinationName = modifications.singleOrNull { it.fileItem == sourceFolder }?.newName ?: sourceFolder.name,
                progressFiles = "0",
                progressPercentage = 0.0,
                modificationsToApply = modifications,
                isTransferPausing = false,
                isTransferPaused = false,
                isUserInitiated = false,
                transferFolderControl = transferFolderControl
            )
        }
        // As with files, the record is added under the pre-chosen id, and the metered flags below
        // add the same id.
        val newOperations = operations.addOperationWithSpecificId(operationId, operation)
        val transfersAlwaysDenied = if (action.meteredAlwaysDenied) {
            setOf(operationId)
        } else {
            emptySet()
        }
        val transfersAlwaysPermitted = if (action.meteredAlwaysPermitted) {
            setOf(operationId)
        } else {
            emptySet()
        }
        substate.copy(
            operations = newOperations,
            transfersAlwaysDeniedForMetered = substate.transfersAlwaysDeniedForMetered + transfersAlwaysDenied,
            transfersAlwaysPermittedForMetered = substate.transfersAlwaysPermittedForMetered + transfersAlwaysPermitted
        )
    }

    is UserRequestedResumeFolderTransfer -> {
        val operationId = action.operationId
        // Same precondition as the file resume: the id must name a running
        // FolderTransferOperation, or the !! or the cast throws.
        val oldOperation = substate.operations.runningOperationsMap[action.operationId]!! as FolderTransferOperation
        val sourceFolder = oldOperation.folder
        val targetFolder = oldOperation.destinationFolder
        val modifications = oldOperation.modificationsToApply
        // The stored folder upload snapshot and the original modification set are reused, so the
        // resumed transfer sees the same renames as the first run.
        val uploadFolderState = oldOperation.snapshotOfUploadFolderState
        val isMove = when (oldOperation) {
            is MovingFolderOperation -> true
            is CopyingFolderOperation -> false
            else -> {
                throw RuntimeException("Unsupported operation type $oldOperation for transfer folder resume.")
            }
        }
        // Unlike the first folder request, a resume always starts the keepalive and calls
        // transferFolder, without comparing storage controllers.
        KeepaliveUtil.startKeepalive()
        val transferControl = transferFolder(
            source = sourceFolder,
            destinationFolder = targetFolder,
            modificationsToApply = modifications,
            snapshotOfUploadFolderState = uploadFolderState,
            onSuccess = { handleFolderTransferCompleted(sourceFolder, targetFolder, isMove, operationId) },
            onProgress = { bytes, files, totalBytes, totalFiles, done ->
                reportFolderTransferProgress(bytes, files, totalBytes, totalFiles, done, operationId)
            },
            onFailure = { if (it !is CancellationException) handleFolderTransferFailure(it, operationId, isMove) }
        )
        // The record is copied with the new control handle; any other operation type in the map
        // under this id throws.
        val newOperations = substate.operations.updateOperation(operationId) {
            when (it) {
                is CopyingFolderOperation -> {
                    it.copy(transferFolderControl = transferControl)
                }

                is MovingFolderOperation -> {
                    it.copy(transferFolderControl = transferControl)
                }

                else -> throw RuntimeException("Unsupported operation type.")
            }
        }
        substate.copy(operations = newOperations)
    }
}

/**
 * Finishes a file transfer. A move gets its source deleted when needed and a MoveSuccess event, a
 * copy gets a CopySuccess event, and both then stop the keepalive.
 */
suspend fun UserFileStorageSubMachine.handleFileTransferSuccess(
    sourceFile: MementoFile,
    destinationFolder: MementoFolder,
    isMove: Boolean,
    operationId: UInt
) {
    if (isMove) {
        // When both sides share a controller the move has already relocated the file, so nothing
        // is deleted here.
        if (sourceFile.storageControllerId != destinationFolder.storageControllerId) {
            //If source and destination are on different storage controllers we've had a copy operation,
            //and if it was move we should delete source
            sourceFile.delete(
                permanentDelete = true
            )
        }
        // MoveSuccess carries the source item as well as the destination, while CopySuccess below
        // carries only the destination and id.
        superMachine.process(
            MoveSuccess(
                destinationFolder = destinationFolder,
                sourceFileItem = sourceFile,
                operationId = operationId
            )
        )
        // The keepalive is stopped after the event has been processed, in both branches.
        KeepaliveUtil.stopKeepalive()
    } else {
        superMachine.process(
            CopySuccess(
                destinationFolder = destinationFolder,
                operationId = operationId
            )
        )
        KeepaliveUtil.stopKeepalive()
    }
}

/**
 * Mirrors the file version for a folder: permanent deletion of the source only for a
 * cross-controller move, then the success event, then the keepalive stop.
 */
suspend fun UserFileStorageSubMachine.handleFolderTransferSuccess(
    sourceFolder: MementoFolder,
    destinationFolder: MementoFolder,
    isMove: Boolean,
    operationId: UInt
) {
    if (isMove) {

        // The deletion runs before MoveSuccess is processed, so an exception from delete
        // propagates before the event is sent and before the keepalive is stopped.
        if (sourceFolder.storageControllerId != destinationFolder.storageControllerId) {
            //If source and destination are on different storage controllers we've had a copy operation,
            //and if it was move we should delete source
            sourceFolder.delete(
                permanentDelete = true
            )
        }
        // The folder is passed as the source item of the same MoveSuccess event used for files.
        superMachine.process(
            MoveSuccess(
                destinationFolder = destinationFolder,
                sourceFileItem = sourceFolder,
                operationId = operationId
            )
        )
        KeepaliveUtil.stopKeepalive()
    } else {
        superMachine.process(
            CopySuccess(
                destinationFolder = destinationFolder,
                operationId = operationId
            )
        )
        KeepaliveUtil.stopKeepalive()
    }
}
