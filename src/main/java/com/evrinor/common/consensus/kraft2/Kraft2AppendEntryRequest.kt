/*
 * Request carrying log entries keyed by index, with the preceding entry's index and term and the
 * leader's commit index.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KAERQ")
data class Kraft2AppendEntryRequest(
    val term: TermId,
    val leaderId: KRaft2ServerId,
    val prevLogIndex: LogIndex,
    val prevLogTerm: TermId,
    val leaderCommitIndex: LogIndex,
    val entries: Map<LogIndex, Kraft2LogEntry>
) : Kraft2RequestMessage
