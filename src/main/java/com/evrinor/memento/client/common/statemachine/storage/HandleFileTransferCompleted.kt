/*
 * Handles a completed file copy or move by logging the operation id, then passing the source file,
 * target folder, move flag and id unchanged to handleFileTransferSuccess.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder

internal suspend fun UserFileStorageSubMachine.handleFileTransferCompleted(sourceFile: MementoFile, destinationFolder: MementoFolder, isMove: Boolean, operationId: UInt) {
    logger.debug("Transfer reported copy/move file success! $operationId")
    handleFileTransferSuccess(sourceFile = sourceFile, destinationFolder = destinationFolder, isMove = isMove, operationId = operationId)
}
