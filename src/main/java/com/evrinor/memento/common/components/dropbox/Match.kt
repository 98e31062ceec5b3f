/*
 * Holds one search match, pairing its kind with its metadata for kotlinx serialization.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so JSON missing either key still decodes.
 */
@Serializable
data class Match(
    @SerialName("match_type")
    val matchType: MatchType = MatchType(),
    val metadata: DropboxSearchMetadata = DropboxSearchMetadata()
)
