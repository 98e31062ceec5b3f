/*
 * Serializable snapshot metadata: the term and leader id, plus the index and term of the last log
 * entry the snapshot covers.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("SI")
@Serializable
data class SnapshotInformation(
    val term: Term,
    val leaderId: KRaftNodeId,
    val lastIncludedIndex: LogIndex,
    val lastIncludedTerm: Term
)
