/*
 * Holds file metadata decoded from JSON with kotlinx.serialization, mapping each snake_case key to
 * a camelCase property; nested lock, property-group and sharing details decode into their own
 * types.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON decodes to null
 * instead of failing, and propertyGroups may also contain null entries.
 */
@Serializable
data class FileMetadata(
    @SerialName("client_modified") val clientModified: String? = null,
    @SerialName("content_hash") val contentHash: String? = null,
    @SerialName("file_lock_info") val fileLockInfo: FileLockInfo? = null,
    @SerialName("has_explicit_shared_members") val hasExplicitSharedMembers: Boolean? = null,
    @SerialName("id") val id: String? = null,
    @SerialName("is_downloadable") val isDownloadable: Boolean? = null,
    @SerialName("name") val name: String? = null,
    @SerialName("path_display") val pathDisplay: String? = null,
    @SerialName("path_lower") val pathLower: String? = null,
    @SerialName("property_groups") val propertyGroups: List<PropertyGroup?>? = null,
    @SerialName("rev") val rev: String? = null,
    @SerialName("server_modified") val serverModified: String? = null,
    @SerialName("sharing_info") val sharingInfo: SharingInfo? = null,
    @SerialName("size") val size: Int? = null
)
