/*
 * Models a serializable group of Field values tied to a template id; absent keys decode as empty.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PropertyGroup (
    val fields: List<Field> = emptyList(),

    @SerialName(value = "template_id")
    val templateId: String = ""
)
