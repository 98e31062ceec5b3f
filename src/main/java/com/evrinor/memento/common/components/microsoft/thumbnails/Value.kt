/*
 * Serializable holder for an optional id plus large, medium and small thumbnail entries; every
 * field defaults to null, so absent keys still decode.
 */
package com.evrinor.memento.common.components.microsoft.thumbnails

import kotlinx.serialization.Serializable

@Serializable
data class Value(
    val id: String? = null,
    val large: Large? = null,
    val medium: Medium? = null,
    val small: Small? = null
)
