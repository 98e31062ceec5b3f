/*
 * Holds a server's persisted term, vote, log, configuration and optional snapshot, and derives the
 * position of the newest entry, using the snapshot's last included point when the log is empty.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

/**
 * Data class used to persist the server state for a given server
 */

@Serializable
data class KRaft2ServerState<StateMachineStateType : KRaft2StateMachineState>(
    var currentTerm: TermId,
    var votedFor: KRaft2ServerId?,
    val log: MutableMap<LogIndex, Kraft2LogEntry>,
    var consensusConfiguration: Kraft2ConsensusConfiguration,
    var snapshot: Kraft2Snapshot<StateMachineStateType>? = null,
) {


    /**
     * Returns the last key in the log map's iteration order; with no snapshot an empty log gives
     * index 0, while with a snapshot an empty log gives its lastIncludedIndex, e.g. a snapshot
     * through 50 and no later entries gives 50.
     */
    fun lastLogEntryIndex(): LogIndex {
        return if (snapshot == null) {
            log.keys.lastOrNull() ?: LogIndex(0u)
        } else {
            if (log.isNotEmpty()) {
                log.keys.lastOrNull() ?: LogIndex(0u)
            } else {
                if (log.isEmpty()) {
                    snapshot!!.lastIncludedIndex
                } else {
                    throw RuntimeException("Invalid state when getting last log entry index ${this}")
                }
            }
        }
    }

    /**
     * Mirrors lastLogEntryIndex so index and term describe the same entry: the last log value's
     * term, TermId 0 with neither log nor snapshot, or the snapshot's lastIncludedTerm when only
     * it exists.
     */
    fun lastLogEntryTermId(): TermId {
        return if (snapshot == null) {
            log.values.lastOrNull()?.term ?: TermId(0u)
        } else {
            if (log.isNotEmpty()) {
                log.values.lastOrNull()?.term ?: TermId(0u)
            } else {
                if (log.isEmpty()) {
                    snapshot!!.lastIncludedTerm
                } else {
                    throw RuntimeException("Invalid state when getting last log entry index ${this}")
                }
            }
        }
    }



}
