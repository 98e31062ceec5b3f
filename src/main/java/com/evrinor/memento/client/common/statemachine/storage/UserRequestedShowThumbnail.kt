/*
 * Serializable file-storage action holding the MementoFile whose thumbnail should be shown.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedShowThumbnail(val file: MementoFile) : FileStorageAction() {
}
