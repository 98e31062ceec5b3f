/*
 * Maps one JSON folder listing: items under value, with optional OData metadata read from
 * @-prefixed keys.
 */
package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * value has no default, so decoding fails when the key is absent, though an explicit null is
 * accepted.
 */
@Serializable
data class MicrosoftFolder(
    @SerialName("@odata.context")
    val odataContext: String? = null,
    @SerialName("@odata.count")
    val odataCount: Int? = null,
    @SerialName("@odata.nextLink")
    val odataNextLink: String? = null,
    val value: List<MicrosoftFileItem>?,
)
