/*
 * Carries the search option that sets whether highlights are included, read from the JSON key
 * include_highlights.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatchFieldOptions(
    @SerialName("include_highlights")
    val includeHighlights: Boolean = false
)
