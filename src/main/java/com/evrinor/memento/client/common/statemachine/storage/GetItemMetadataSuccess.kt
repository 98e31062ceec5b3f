/*
 * Serializable file-storage action that pairs a file item with its metadata, so both travel
 * together through the state machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

@Serializable
data class GetItemMetadataSuccess(val fileItem: MementoFileItem, val metadata: FileItemMetadata): FileStorageAction()
