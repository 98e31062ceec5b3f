package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of files/list_folder (and list_folder/continue): the items, and the cursor of the next
 * page while has_more is set.
 */
@Serializable
data class DropboxListFolderResponse(
    val entries: List<DropboxSearchMetadata.Metadata> = emptyList(),
    val cursor: String = "",
    @SerialName("has_more")
    val hasMore: Boolean = false,
)
