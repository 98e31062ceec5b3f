/*
 * Request message carrying a set of server ids, so each id appears once, serialized as KCC.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KCC")
data class Kraft2ConsensusConfiguration(
    val serverIds: Set<KRaft2ServerId>
) : Kraft2RequestMessage
