/*
 * Serializable pre-vote request message, tagged KPVRQ, carrying the candidate's term, id, and last
 * log index and term.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KPVRQ")
data class Kraft2PreVoteRequest(
    val term: TermId,
    val candidateId: KRaft2ServerId,
    val lastLogIndex: LogIndex,
    val lastLogTerm: TermId
) : Kraft2RequestMessage
