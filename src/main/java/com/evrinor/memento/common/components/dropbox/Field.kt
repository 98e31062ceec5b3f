/*
 * Serializable name/value pair; missing keys decode to empty strings via defaults.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.Serializable

@Serializable
data class Field(
        val name : String = "",
        val value: String = ""
)
