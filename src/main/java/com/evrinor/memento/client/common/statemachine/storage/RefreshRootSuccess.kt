/*
 * Serializable FileStorageAction pairing a storage id with the PresentableFileItemNode that serves
 * as its root.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRootSuccess(
    val storageId: String,
    val root: PresentableFileItemNode
) : FileStorageAction()
