/*
 * Models serializable root namespace ids plus a type tag; absent keys decode as empty strings.
 */
package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each JSON key, including .tag, which is not a valid Kotlin name, maps to its property through
 * SerialName.
 */
@Serializable
data class RootInfo (
    @SerialName(value = "home_namespace_id")
    val homeNamespaceId: String = "",

    @SerialName(value = "root_namespace_id")
    val rootNamespaceId: String = "",

    @SerialName(value = ".tag")
    val tag: String = ""
)
