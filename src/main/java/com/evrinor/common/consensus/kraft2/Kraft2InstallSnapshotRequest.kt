/*
 * Serializable request carrying the sender's term, leader id, and a state-machine snapshot with
 * the last log index and term it includes.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KISRQ")
data class Kraft2InstallSnapshotRequest<StateMachineStateType : KRaft2StateMachineState>(
    val term: TermId,
    val leaderId: KRaft2ServerId,
    val lastIncludedIndex: LogIndex,
    val lastIncludedTerm: TermId,
    val snapshot: Kraft2Snapshot<StateMachineStateType>,
) : Kraft2RequestMessage
