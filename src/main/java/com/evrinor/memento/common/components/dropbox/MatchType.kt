/*
 * Holds a match kind read from the JSON key .tag, with a default used when the key is absent.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatchType(
    @SerialName(".tag")
    val tag: String = ""
)
