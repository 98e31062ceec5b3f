/*
 * Defines the serializable failure results of a vote request; each variant's SerialName tags it so
 * decoding picks the right case.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class VoteRequestError {
    @Serializable
    @SerialName("VRETTO")
    data class TermTooOld(val followerCurrentTerm: ULong) : VoteRequestError()

    /**
     * A singleton with no payload, so every instance encodes alike.
     */
    @Serializable
    @SerialName("VREAV")
    object AlreadyVoted: VoteRequestError()

    @Serializable
    @SerialName("VRECME")
    data class CandidateMissingEntries(val lastAvailableEntryIndex: ULong) : VoteRequestError()


}
