/*
 * Holds a file owner's name as a serializable value with data-class equality.
 */
package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

@Serializable
data class MementoFileOwner(
    val name: String
)
