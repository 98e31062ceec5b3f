/*
 * Serializable record of id, mimeType, name and thumbnailLink; each defaults to null, so absent
 * keys still decode.
 */
package com.evrinor.memento.common.components.google.thumbnail

import kotlinx.serialization.Serializable

@Serializable
data class GoogleThumbnailResponse(
    val id: String? = null,
    val mimeType: String? = null,
    val name: String? = null,
    val thumbnailLink: String? = null
)
