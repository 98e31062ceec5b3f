/*
 * Decodes a thumbnail JSON response, keeping only its file_metadata object, which stays null when
 * the key is absent.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DropboxThumbnailResponse(
    @SerialName("file_metadata") val fileMetadata: FileMetadata? = null
)
