/*
 * Holds file timestamps as unparsed strings; lastModifiedDateTime has no default, so its JSON key
 * is required.
 */
package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.Serializable

@Serializable
data class MicrosoftFileSystemInfo(
    val createdDateTime: String? = null,
    val lastModifiedDateTime: String?,
)
