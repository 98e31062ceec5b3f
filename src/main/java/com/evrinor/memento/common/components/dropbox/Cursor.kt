/*
 * Serializable unsigned offset plus session id; absent keys decode to zero and an empty string.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Cursor(
    val offset: ULong = 0u,
    @SerialName("session_id")
    val sessionId: String = "",
)
