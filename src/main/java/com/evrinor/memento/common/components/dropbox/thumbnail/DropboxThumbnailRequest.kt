/*
 * Serializable thumbnail request body in which every field is optional and defaults to null.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.Serializable

@Serializable
data class DropboxThumbnailRequest(
    val format: String? = null,
    val mode: String? = null,
    val quality: String? = null,
    val resource: Resource? = null,
    val size: String? = null
)
