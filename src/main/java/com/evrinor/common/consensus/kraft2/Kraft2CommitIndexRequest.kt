/*
 * Serializable request whose only field is one server id, written under its own type tag.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KRQCI")
data class Kraft2CommitIndexRequest(
    val from: KRaft2ServerId
) : Kraft2RequestMessage
