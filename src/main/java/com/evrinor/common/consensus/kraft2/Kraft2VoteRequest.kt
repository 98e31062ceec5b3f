/*
 * Serializable vote request holding a term, the candidate's id and its last log index and term;
 * its serialized type name is KVRQ.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KVRQ")
data class Kraft2VoteRequest(
    val term: TermId,
    val candidateId: KRaft2ServerId,
    val lastLogIndex: LogIndex,
    val lastLogTerm: TermId,
) : Kraft2RequestMessage
