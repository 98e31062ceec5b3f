/*
 * Copies or moves a storage item and turns the outcome into events for the storage sub-machine.
 * transferBlock casts the source to MementoFileItem and calls move or copy with a single
 * ModifyDuringTransfer that carries the override name and overwrite flag. It then reports success
 * through handleFileTransferSuccess. The private helpers build failure, progress and success
 * events for the super machine, each keyed by operationId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.memento.client.common.util.KeepaliveUtil
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import kotlinx.coroutines.CoroutineScope

/**
 * If sourceFile is not a MementoFileItem, the cast throws before anything is transferred. Success
 * is reported only after move or copy returns, so an exception from either skips it.
 */
internal suspend fun CoroutineScope.transferBlock(isMove: Boolean, sourceFile: MementoFile, destinationFolder: MementoFolder, overrideName: String?, overwrite: Boolean, machine: UserFileStorageSubMachine, operationId: UInt) {
    if (isMove) {
        (sourceFile as MementoFileItem).move(
            destinationFolder,
            modificationsToApply = setOf(ModifyDuringTransfer(
                sourceFile,
                overrideName,
                overwrite
            )),
            progress = { /* Progress is reported separately */ }
        )
    } else {
        (sourceFile as MementoFileItem).copy(
            destinationFolder,
            modificationsToApply = setOf(ModifyDuringTransfer(
                sourceFile,
                overrideName,
                overwrite
            )),
            progress = { /* Progress is reported separately */ }
        )
    }

    machine.handleFileTransferSuccess(sourceFile, destinationFolder, isMove, operationId)
}

private suspend fun transferFailureBlock(
    it: Throwable,
    machine: UserFileStorageSubMachine,
    operationId: UInt,
    isMove: Boolean
) {
    machine.logger.debug("Transfer reported copy file failure! ${operationId.toString()}")
    // The keepalive is stopped before either branch, so it ends on network errors as well as other
    // failures.
    KeepaliveUtil.stopKeepalive()
    // Network exceptions pause the operation instead of failing it. Any other throwable becomes a
    // MoveFailure or CopyFailure, with "Unknown failure" used when its message is null.
    if (it is CommonClientException.NetworkException) {
        machine.superMachine.process(
            PauseOperation(
                operationId
            )
        )
    } else {
        if (isMove) {
            machine.superMachine.process(
                MoveFailure(
                    it.message ?: "Unknown failure",
                    operationId
                )
            )
        } else {
            machine.superMachine.process(
                CopyFailure(
                    it.message ?: "Unknown failure",
                    operationId
                )
            )
        }
    }
}

private suspend fun progressBlock(
    bytesTransferred: ULong,
    machine: UserFileStorageSubMachine,
    operationId: UInt,
    action: FileTransferAction,
    emptyFileWorkaroundSize: ULong
) {
    machine.logger.debug("Reporting progress, bytes transferred ${bytesTransferred.toString()}")
    // The percentage divides by emptyFileWorkaroundSize, not the source size; 512 bytes of 2048
    // gives 25.0. A zero divisor yields NaN or Infinity. Any action other than
    // UserRequestedCopyOrMoveFile makes the cast throw.
    machine.superMachine.process(
        TransferProgressUpdate(
            operationId,
            0u,
            1u,
            bytesTransferred,
            (action as UserRequestedCopyOrMoveFile).sourceFile.size,
            (bytesTransferred.toDouble() / emptyFileWorkaroundSize.toDouble()) * 100
        )
    )
}

private suspend fun successBlock(
    machine: UserFileStorageSubMachine,
    sourceFile: MementoFile,
    destinationFolder: MementoFolder,
    isMove: Boolean,
    operationId: UInt
) {
    machine.logger.debug("Transfer reported copy file success! ${operationId.toString()}")
    // This is the same success call that transferBlock makes, with a debug log before it.
    machine.handleFileTransferSuccess(sourceFile, destinationFolder, isMove, operationId)
}
