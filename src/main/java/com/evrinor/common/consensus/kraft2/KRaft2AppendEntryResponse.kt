package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a leader sends an AEM the follower updates its log if necessary
 */
@Serializable
@SerialName("KAERS")
data class KRaft2AppendEntryResponse(
    /**
     * TODO: How does this even get used?
     */
    val term: TermId,
    val success: Boolean,
    val lastLogIndexAvailable: LogIndex? = null,
    val termAvailable: TermId? = null,
) : Kraft2ResponseMessage
