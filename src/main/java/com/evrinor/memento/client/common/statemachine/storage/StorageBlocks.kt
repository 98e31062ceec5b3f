package com.evrinor.memento.client.common.statemachine.storage

/** A piece of a reducer's work, run later in the sub-machine's scope with [T]. */
typealias BlockInSubMachineScope<T> = suspend (T) -> Unit

/** Handles the failure of a launched piece of work. */
typealias ExceptionHandlerBlock<T> = suspend (T) -> Unit

/** The id of an operation in the sub-machine's operations. */
typealias OperationId = UInt

/** A folder transfer's end, its progress (bytes and files so far, their totals, whether done) and its failure. */
typealias TransferFolderSuccess = suspend () -> Unit
typealias TransferFolderProgress = suspend (bytesTransferred: ULong, transferredFiles: UInt, totalBytesToTransfer: ULong, totalFilesToTransfer: UInt, done: Boolean) -> Unit
typealias TransferFolderFailure = suspend (Throwable) -> Unit
