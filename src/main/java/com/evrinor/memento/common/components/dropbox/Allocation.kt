/*
 * Serializable record that reads an allocated number and a ".tag" string from JSON; any missing
 * key takes its default.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Allocation(
        val allocated: Long = 0,
        @SerialName(".tag")
    val tag: String = ""
)
