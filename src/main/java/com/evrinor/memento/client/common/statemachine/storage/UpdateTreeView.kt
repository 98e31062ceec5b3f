/*
 * Serializable FileStorageAction pairing a storage id with one PresentableFileItemNode.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTreeView(
    val storageId: String,
    val node: PresentableFileItemNode
) : FileStorageAction()
