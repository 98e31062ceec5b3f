/*
 * Turns a failed folder copy or move into an event for the parent machine. It logs the error and
 * stops the keepalive, then, in the sub-machine scope, sends a pause or failure event for the same
 * operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.memento.client.common.util.KeepaliveUtil

@Suppress("NOTHING_TO_INLINE")
suspend inline fun handleFolderTransferFailure(
    throwable: Throwable,
    machine: UserFileStorageSubMachine,
    mementoOperationId: UInt,
    isMove: Boolean
) {
    machine.logger.debug("Transfer folder failed $throwable")
    KeepaliveUtil.stopKeepalive()
    machine.launchInSubMachineScope {
        // Network problems pause the operation so it can be resumed later
        if (throwable is CommonClientException.NetworkException) {
            machine.superMachine.process(PauseOperation(mementoOperationId))
        } else if (isMove) {
            // Moves and copies report different failure events; a throwable without a message is
            // reported as "Unknown failure".
            machine.superMachine.process(MoveFailure(throwable.message ?: "Unknown failure", mementoOperationId))
        } else {
            machine.superMachine.process(CopyFailure(throwable.message ?: "Unknown failure", mementoOperationId))
        }
    }
}
