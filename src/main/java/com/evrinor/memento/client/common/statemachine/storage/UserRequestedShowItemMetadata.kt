/*
 * Serializable storage action that wraps one MementoFileItem; unlike the hidden-files action, it
 * carries no storage id and does not implement HasStorageId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedShowItemMetadata(
    val item: MementoFileItem
) : FileStorageAction()
