/*
 * Defines the messages consensus nodes exchange as one sealed, serializable hierarchy, so any of
 * the four kinds can be encoded and decoded polymorphically through the base type. Each subclass
 * overrides consensusName and stores it under the short key ICN.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class KRaftMessage(open val consensusName: String) {

    @Serializable
    @SerialName("AE")
    data class AppendEntries<LogEntryType : KRaftLogEntry> (
        @SerialName("ICN")
        override val consensusName: String,
        val term: ULong,
        val leaderId: KRaftNodeId,
        val prevLogIndex: ULong,
        val prevLogTerm: ULong,
        val entries: List<LogEntry<LogEntryType>>,
        val leadersCommitIndex: ULong
    ): KRaftMessage(consensusName) {
        /**
         * Prints only the entry count, which keeps large batches out of log lines.
         */
        override fun toString(): String {
            return "T:$term LID: ${leaderId.id} PI:$prevLogIndex PT:$prevLogTerm E:${entries.size} LCI:$leadersCommitIndex"
        }
    }

    @Serializable
    @SerialName("FAREQ")
    data class ForwardedAppendRequest<LogEntryType : KRaftLogEntry>(
        @SerialName("ICN")
        override val consensusName: String,
        val update: LogEntryType?
    ): KRaftMessage(consensusName)

    @Serializable
    @SerialName("IS")
    data class InstallSnapshot<SnapshotType: KRaftStateMachineSnapshot> (
        @SerialName("ICN")
        override val consensusName: String,
        val snapshot: Snapshot<SnapshotType>
    ): KRaftMessage(consensusName)

    @Serializable
    @SerialName("VR")
    data class VoteRequest (
        @SerialName("ICN")
        override val consensusName: String,
        val term: ULong,
        val candidateId: KRaftNodeId,
        val lastLogIndex: ULong,
        val lastLogTerm: ULong
    ): KRaftMessage(consensusName) {
        /**
         * Prints the candidate's id value rather than the whole KRaftNodeId.
         */
        override fun toString(): String {
            return "T:$term CID: ${candidateId.id} LI:$lastLogIndex LT:$lastLogTerm"
        }
    }
}
