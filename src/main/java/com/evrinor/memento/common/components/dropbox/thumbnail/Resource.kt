/*
 * Decodes a JSON object; the ".tag" key maps onto tag, and absent keys leave fields null.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Resource(
    val path: String? = null,
    @SerialName(".tag")
    val tag: String? = null
)
