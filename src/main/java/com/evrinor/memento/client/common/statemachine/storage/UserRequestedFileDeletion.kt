/*
 * Serializable storage action that carries a file item and whether to delete it permanently, and
 * exposes the item's storage controller id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedFileDeletion(val fileItem: MementoFileItem, val permanentDelete: Boolean) : FileStorageAction(), HasStorageId {
    /**
     * Read once from the file item when the action is built.
     */
    override val storageId: String = fileItem.storageControllerId
}
