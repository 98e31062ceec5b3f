/*
 * Defines the two serializable internal log entry kinds, a leader no-op and a consensus
 * configuration change, as a sealed family.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
public sealed interface Kraft2InternalLogType : Kraft2AbstractLogEntry {
    @Serializable
    public data class LeaderNoOp(val leaderId: KRaft2ServerId) : Kraft2InternalLogType


    @Serializable
    public data class ConsensusUpdate(val newConsensusConfiguration: Kraft2ConsensusConfiguration) :
        Kraft2InternalLogType
}
