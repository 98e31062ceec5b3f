/*
 * Describes a file lock decoded with kotlinx.serialization; every field defaults to null, so keys
 * missing from the input still decode.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileLockInfo(
    val created: String? = null,
    @SerialName("is_lockholder")
    val isLockholder: Boolean? = null,
    @SerialName("lockholder_name")
    val lockholderName: String? = null
)
