/*
 * Carries a file's lock state for kotlinx.serialization, with empty-string or false defaults used
 * when a key is missing.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileLockInfo(
        val created: String = "",
        @SerialName("is_lockholder")
        val isLockholder: Boolean = false,
        @SerialName("lockholder_name")
        val lockholderName: String = ""
)
