/*
 * Decodes a Graph driveItem. Every nested facet defaults its fields to null, so absent keys still
 * decode, and downloadUrl reads the "@"-prefixed annotation key through SerialName.
 */
package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A Graph driveItem: a file when file is set, a folder when folder is set. Every field but id may
 * be absent.
 */
@Serializable
data class MicrosoftFileItem(
    val id: String,
    val name: String? = null,
    val size: Long? = null,
    val createdDateTime: String? = null,
    val lastModifiedDateTime: String? = null,
    val parentReference: ParentReference? = null,
    val file: File? = null,
    val folder: Folder? = null,
    val fileSystemInfo: MicrosoftFileSystemInfo? = null,
    val shared: MicrosoftShared? = null,
    val searchResult: MicrosoftSearchResult? = null,
    @SerialName("@microsoft.graph.downloadUrl")
    val downloadUrl: String? = null,
) {
    /**
     * Where the item sits: its drive, its parent's id and, when Graph sends it, the parent's path.
     */
    @Serializable
    data class ParentReference(
        val driveId: String? = null,
        val id: String? = null,
        val path: String? = null,
    )

    /**
     * The file facet. Its presence marks the item as a file.
     */
    @Serializable
    data class File(
        val mimeType: String? = null,
        val hashes: Hashes? = null,
    )

    /**
     * Content hashes from Graph; either one may be missing.
     */
    @Serializable
    data class Hashes(
        val quickXorHash: String? = null,
        val sha256Hash: String? = null,
    )

    /**
     * The folder facet, with the number of children Graph reports.
     */
    @Serializable
    data class Folder(val childCount: Int? = null)
}
