/*
 * Serializable value holding an optional id and three optional thumbnail entries of different
 * sizes.
 */
package com.evrinor.memento.common.components.microsoft

import com.evrinor.memento.common.components.microsoft.thumbnails.Large
import com.evrinor.memento.common.components.microsoft.thumbnails.Medium
import com.evrinor.memento.common.components.microsoft.thumbnails.Small
import kotlinx.serialization.Serializable

/**
 * Only small lacks a default, so every constructor call must pass it, even as null.
 */
@Serializable
data class MicrosoftThumbnail(
    val id: String? = null,
    val large: Large? = null,
    val medium: Medium? = null,
    val small: Small?
)
