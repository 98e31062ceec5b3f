package com.evrinor.memento.common.components.dropbox

import com.evrinor.memento.common.components.dropbox.thumbnail.SharingInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A search match's metadata ("MetadataV2" of files/search_v2): its tag and the item's own
 * metadata, whose tag is "file" or "folder". Metadata is the form in which every file route
 * (list_folder, get_metadata, ...) describes an item. Every field has a default, so absent keys
 * decode; sharing_info is present only for an item in a shared folder.
 */
@Serializable
data class DropboxSearchMetadata(
    @SerialName(".tag")
    val tag: String = "",
    val metadata: Metadata = Metadata(),
) {
    @Serializable
    data class Metadata(
        @SerialName(".tag")
        val tag: String = "",
        val id: String = "",
        val name: String = "",
        @SerialName("path_display")
        val pathDisplay: String = "",
        @SerialName("path_lower")
        val pathLower: String = "",
        @SerialName("client_modified")
        val clientModified: String? = null,
        @SerialName("server_modified")
        val serverModified: String? = null,
        val size: ULong = 0u,
        @SerialName("content_hash")
        val contentHash: String? = null,
        @SerialName("sharing_info")
        val sharingInfo: SharingInfo? = null,
    )
}
