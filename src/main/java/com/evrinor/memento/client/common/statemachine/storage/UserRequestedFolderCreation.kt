/*
 * Serializable storage action requesting a new folder called name inside destinationFolder.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedFolderCreation(
    val name: String,
    val destinationFolder: MementoFolder
) : FileStorageAction(), HasStorageId {
    /**
     * Taken from the destination folder's storageControllerId at construction, not passed in.
     */
    override val storageId: String = destinationFolder.storageControllerId
}
