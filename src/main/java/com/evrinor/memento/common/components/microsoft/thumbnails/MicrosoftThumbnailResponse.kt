/*
 * Decodes the JSON thumbnail response, made of an "@odata.context" string and a "value" list.
 */
package com.evrinor.memento.common.components.microsoft.thumbnails

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let either key be absent, and the list's entries may themselves be null.
 */
@Serializable
public data class MicrosoftThumbnailResponse(
    @SerialName(value = "@odata.context")
    public val odataContext: String? = null,
    @SerialName(value = "value")
    public val value: List<Value?>? = null,
)
