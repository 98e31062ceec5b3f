/*
 * Serializable action asking to rename one file item to a new name.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedRename(
    val fileItem: MementoFileItem,
    val newName: String
) : FileStorageAction(), HasStorageId {

    /**
     * Derived from fileItem at construction; not part of data-class equality.
     */
    override val storageId: String = fileItem.storageControllerId
}
