package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName tags act as type discriminators when encoding, so renaming one stops values
 * encoded under the old tag from decoding.
 */
@Serializable
sealed class AppendEntriesError {
    /**
     * Carries the index of the first entry in the conflicting term.
     */
    @Serializable
    @SerialName("AECE")
    data class ConflictingEntries(val firstEntryIndexInTerm: ULong): AppendEntriesError()
    /**
     * Carries the last index that is already contained in the snapshot.
     */
    @Serializable
    @SerialName("AS")
    data class IndexAlreadyInSnapshot(val lastIndexInSnapshot: ULong): AppendEntriesError()
    @Serializable
    @SerialName("AEME")
    data class MissingEntries(val lastAvailableEntryIndex: ULong): AppendEntriesError()
    /**
     * Carries the follower's term.
     */
    @Serializable
    @SerialName("AETTO")
    data class TermTooOld(val followerTerm: ULong): AppendEntriesError()
}
