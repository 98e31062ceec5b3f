/*
 * Handles a completed folder copy or move by passing the source folder, target folder, move flag
 * and operation id unchanged to handleFolderTransferSuccess, with no logging.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder

internal suspend fun UserFileStorageSubMachine.handleFolderTransferCompleted(
    sourceFolder: MementoFolder,
    destinationFolder: MementoFolder,
    isMove: Boolean,
    operationId: UInt
) {
    handleFolderTransferSuccess(
        sourceFolder = sourceFolder,
        destinationFolder = destinationFolder,
        isMove = isMove,
        operationId = operationId
    )
}
