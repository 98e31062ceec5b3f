/*
 * Decodes one JSON entry that gives a thumbnail's height, width and url.
 */
package com.evrinor.memento.common.components.microsoft.thumbnails

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each key may be missing or null, and it then decodes to null rather than failing.
 */
@Serializable
public data class Small(
    @SerialName(value = "height")
    public val height: Int? = null,
    @SerialName(value = "url")
    public val url: String? = null,
    @SerialName(value = "width")
    public val width: Int? = null,
)
