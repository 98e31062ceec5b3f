/*
 * Holds one page of Dropbox search results; every field has a default, so absent keys decode
 * without error.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * has_more is the serialized name of hasMore, which defaults to false.
 */
@Serializable
data class DropboxSearchResponse(
    val cursor: String = "",
    @SerialName("has_more")
    val hasMore: Boolean = false,
    val matches: List<Match> = emptyList()
)
