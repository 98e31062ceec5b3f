package com.evrinor.memento.common.components.google

import kotlinx.serialization.Serializable

/**
 * A file or folder of Drive's files resource, with the fields the controller asks for. Drive
 * writes the size as a string and leaves it out for folders and Google documents; a Google
 * document has exportLinks instead, keyed by the mime types it can be exported to.
 */
@Serializable
data class GoogleFile(
    val id: String,
    val name: String,
    val mimeType: String,
    val parents: List<String>? = null,
    val size: String? = null,
    val sha256Checksum: String? = null,
    val createdTime: String? = null,
    val modifiedTime: String? = null,
    val trashed: Boolean? = null,
    val shared: Boolean? = null,
    val exportLinks: Map<String, String>? = null,
)

/**
 * One page of a files list; nextPageToken is absent on the last page.
 */
@Serializable
data class GoogleFileList(
    val files: List<GoogleFile> = emptyList(),
    val nextPageToken: String? = null,
)
