/*
 * Serializable pairing of a file item with an optional new name and an overwrite flag, defaulting
 * to null and false.
 */
package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

@Serializable
data class ModifyDuringTransfer(
        val fileItem: MementoFileItem,
        val newName: String? = null,
        val overwrite: Boolean = false
)
