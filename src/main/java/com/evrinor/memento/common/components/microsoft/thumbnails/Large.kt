/*
 * Holds an optional height, width and URL; kotlinx serialization leaves any field null when
 * decoded input omits it.
 */
package com.evrinor.memento.common.components.microsoft.thumbnails

import kotlinx.serialization.Serializable

@Serializable
data class Large (
    val height : Int? = null,
    val url : String? = null,
    val width : Int? = null
)
