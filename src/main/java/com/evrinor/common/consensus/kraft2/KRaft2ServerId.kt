/*
 * Identifies a server by its number, with a description that defaults to a label built from the
 * id.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
data class KRaft2ServerId(
    val id: UInt,
    val description: String = "KRaft2Server-$id",
)
