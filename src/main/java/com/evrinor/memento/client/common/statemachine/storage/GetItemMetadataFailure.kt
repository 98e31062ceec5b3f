/*
 * Serializable storage action carrying the file item whose metadata retrieval failed.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

@Serializable
data class GetItemMetadataFailure(
    val item: MementoFileItem
) : FileStorageAction()
