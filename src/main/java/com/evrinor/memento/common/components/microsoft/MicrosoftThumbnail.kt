package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.Serializable

/**
 * Only small has no default, so by default its key must be present.
 */
@Serializable
data class MicrosoftThumbnail(
    val id: String? = null,
    val large: MicrosoftLarge? = null,
    val medium: MicrosoftMedium? = null,
    val small: MicrosoftSmall?
)
