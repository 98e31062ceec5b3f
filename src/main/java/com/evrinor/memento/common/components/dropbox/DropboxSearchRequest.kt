/*
 * Serializable body for a Dropbox search in which only query is required; both option fields
 * default to null.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName binds matchFieldOptions to the snake_case key.
 */
@Serializable
data class DropboxSearchRequest(
    @SerialName("match_field_options")
    val matchFieldOptions: MatchFieldOptions? = null,
    val options: SearchOptions? = null,
    val query: String
)
