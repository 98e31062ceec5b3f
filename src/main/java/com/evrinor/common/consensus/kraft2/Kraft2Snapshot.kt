/*
 * Pairs a state machine snapshot with a log index and term.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under type name KSNP; the snapshot type must also be serializable.
 */
@Serializable
@SerialName("KSNP")
data class Kraft2Snapshot<StateMachineStateType>(
    val lastIncludedIndex: LogIndex,
    val lastIncludedTerm: TermId,
    val stateMachineSnapshot: StateMachineStateType
) where StateMachineStateType:KRaft2StateMachineState
