/*
 * Serializable FileStorageAction carrying a storage id, a request id, the updated loaded-folders
 * tree and the node to show.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class ShowResultReady(
    val storageId: String,
    val requestId: ULong,
    val updatedLoadedFolders: PresentableFileItemNode,
    val itemToShow: PresentableFileItemNode,
) : FileStorageAction() {

    companion object
}
