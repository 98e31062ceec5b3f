/*
 * Defines the serializable replies to Raft requests as one sealed hierarchy, so
 * kotlinx.serialization can encode any of them polymorphically. Each SerialName sets the short tag
 * written as the type discriminator, so renaming a class does not change the wire format but
 * changing a tag does.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so a when over responses can be exhaustive.
 */
@Serializable
sealed interface KRaftMessageResponse {

    @Serializable
    @SerialName("AER")
    data class AppendEntriesResponse(
        val term: ULong,
        val success: Boolean,
        val error: AppendEntriesError? = null,
    ) : KRaftMessageResponse {
        /**
         * Compact log form; E prints null when no error is set.
         */
        override fun toString(): String {
            return "T:$term S:$success E:$error"
        }
    }

    @Serializable
    @SerialName("RVR")
    data class VoteResponse(
        /** Current term, for leader to update itself. */
        val term: ULong,
        /** True means candidate received vote */
        val granted: Boolean,
        val error: VoteRequestError? = null,
    ) : KRaftMessageResponse {
        override fun toString(): String {
            return "T:$term G:$granted E:$error"
        }
    }

    @Serializable
    @SerialName("ISR")
    data class InstallSnapshotResponse(
        val success: Boolean,
        val followerCurrentTerm: ULong,
    ) : KRaftMessageResponse

    /**
     * A payload with no failureReason field decodes to the default value.
     */
    @Serializable
    @SerialName("CDMSG")
    data class CouldntDeliverMessage(
        val failureReason: String = ""
    ) : KRaftMessageResponse

    @Serializable
    @SerialName("FARES")
    data class ForwardedAppendResponse(
        val success: Boolean
    ) : KRaftMessageResponse

}
