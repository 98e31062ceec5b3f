/*
 * Same nullable height, URL and width fields as Large, each left null when decoded input omits it.
 */
package com.evrinor.memento.common.components.microsoft.thumbnails

import kotlinx.serialization.Serializable

@Serializable
data class Medium (
    val height : Int? = null,
    val url : String? = null,
    val width : Int? = null
)
