/*
 * Serializable action recording the folder chosen for the list view; its storageId is read from
 * that folder's file item.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserSelectedFolderForListView(val folder: PresentableFileItemNode) : FileStorageAction(), HasStorageId {
    override val storageId: String = folder.mementoFileItem.storageControllerId
}
