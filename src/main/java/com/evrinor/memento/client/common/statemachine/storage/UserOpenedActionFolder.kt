/*
 * Serializable storage action recording which folder node the user opened.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserOpenedActionFolder(val folder: PresentableFileItemNode): FileStorageAction(), HasStorageId {
    /**
     * Set once at construction from the folder's underlying file item.
     */
    override val storageId: String = folder.mementoFileItem.storageControllerId
}
