/*
 * Decoded property group: a template_id string plus a nullable field list whose entries may also
 * be null.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PropertyGroup(
    val fields: List<Field?>? = null,
    @SerialName("template_id")
    val templateId: String? = null
)
