/*
 * Describes a request to resume a folder transfer, identified by operationId, between a source and
 * a destination folder.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedResumeFolderTransfer(
    val operationId: UInt,
    val sourceFolder: MementoFolder,
    val destinationFolder: MementoFolder
) : FileTransferAction(), HasStorageId, HasSecondStorageId{
    /**
     * The source folder's controller id is the first storage id, and the destination folder's is
     * the second.
     */
    override val storageId: String = sourceFolder.storageControllerId
    override val secondStorageId: String = destinationFolder.storageControllerId
}
