package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Options of files/search_v2: the folder to search below, the page size and whether only names
 * are matched. Null fields are left to Dropbox's defaults.
 */
@Serializable
data class SearchOptions(
    val path: String? = null,
    @SerialName("max_results")
    val maxResults: UInt? = null,
    @SerialName("filename_only")
    val filenameOnly: Boolean? = null,
)
