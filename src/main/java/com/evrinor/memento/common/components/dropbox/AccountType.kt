/*
 * Serializable holder that maps a JSON ".tag" key onto tag.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountType(
        @SerialName(".tag")
    val tag: String = ""
)
