/*
 * Serializable holder of commit settings; every field has a default, so any key absent when
 * decoding becomes false or an empty string.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Commit(
    val autorename: Boolean = false,
    val mode: String = "",
    val mute: Boolean = false,
    val path: String = "",
    @SerialName("strict_conflict")
    val strictConflict: Boolean = false,
)
