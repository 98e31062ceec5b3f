/*
 * Maps snake_case JSON keys onto camelCase fields via @SerialName; every field defaults to null,
 * so absent keys still decode.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharingInfo(
    @SerialName("modified_by")
    val modifiedBy: String? = null,
    @SerialName("parent_shared_folder_id")
    val parentSharedFolderId: String? = null,
    @SerialName("read_only")
    val readOnly: Boolean? = null
)
