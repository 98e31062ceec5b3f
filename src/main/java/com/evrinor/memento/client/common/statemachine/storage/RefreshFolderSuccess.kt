/*
 * Serializable FileStorageAction pairing a storage id with one PresentableFileItemNode for a
 * folder.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class RefreshFolderSuccess(
    val storageId: String,
    val folder: PresentableFileItemNode
) : FileStorageAction()
