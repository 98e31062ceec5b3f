/*
 * Holds a file transfer action with an operation id, one source file, a destination folder and a
 * move flag, and exposes the storage controller ids of both ends.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedResumeFileTransfer(
    val operationId: UInt,
    val sourceFile: MementoFile,
    val destinationFolder: MementoFolder,
    val isMove: Boolean,
) : FileTransferAction(), HasStorageId, HasSecondStorageId {
    /**
     * Both ids are read once when the object is built, so they keep the values from construction
     * time.
     */
    override val storageId: String = sourceFile.storageControllerId
    override val secondStorageId: String = destinationFolder.storageControllerId
}
