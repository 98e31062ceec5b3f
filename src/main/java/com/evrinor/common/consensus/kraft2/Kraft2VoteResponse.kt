/*
 * Serializable reply holding a term and whether the vote was granted; its serialized type name is
 * KVRS.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KVRS")
data class Kraft2VoteResponse(
    val term: TermId,
    val voteGranted: Boolean
) : Kraft2ResponseMessage
