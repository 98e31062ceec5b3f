/*
 * Serializable FileStorageAction carrying the view type chosen for one storage and an optional
 * selected item.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.FileViewType
import kotlinx.serialization.Serializable

/**
 * selectedItem defaults to null, so construction and decoded input may leave it out.
 */
@Serializable
data class UserSelectedFileViewType(
    val storageId: String,
    val viewType: FileViewType,
    val selectedItem: PresentableFileItemNode? = null,
): FileStorageAction()
