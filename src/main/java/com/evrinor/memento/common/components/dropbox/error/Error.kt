/*
 * Holds an error tag that is read from a JSON key named ".tag" rather than "tag".
 */
package com.evrinor.memento.common.components.dropbox.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Error(
    @SerialName(".tag")
    val tag: String
)
