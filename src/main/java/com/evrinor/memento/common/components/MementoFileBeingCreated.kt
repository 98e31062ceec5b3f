/*
 * Holds a file's name and its nullable parent folder, serializable through kotlinx.serialization.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

@Serializable
data class MementoFileBeingCreated(
    val name: String,
    val parent: MementoFolder?
)
