package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder

/**
 * Success callback for folder creation that passes the new folder and its operationId to the super
 * machine.
 */
fun UserFileStorageSubMachine.onFolderCreated(operationId: UInt): suspend (MementoFolder) -> Unit = { newFolder: MementoFolder ->
    superMachine.process(CreateFolderSuccess(operationId, newFolder))

}
