/*
 * Serializable wrapper around a single string that identifies a server.
 */
package com.evrinor.common.model.general

import kotlinx.serialization.Serializable

@Serializable
data class ServerIdentifier(
    val identification: String
)
