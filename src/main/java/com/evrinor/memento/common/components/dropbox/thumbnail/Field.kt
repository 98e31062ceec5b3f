/*
 * Serializable name/value pair; each part defaults to null when missing from input.
 */
package com.evrinor.memento.common.components.dropbox.thumbnail

import kotlinx.serialization.Serializable

@Serializable
data class Field(val name: String? = null, val value: String? = null)
