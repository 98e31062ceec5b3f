/*
 * Holds a point-in-time copy of a server's persistent Raft state: term, vote, log, configuration
 * and an optional snapshot. The constructor is private, so captures come only from
 * fromKRaft2ServerState, which puts the log into a new map. The last-entry queries read the log
 * first and use the snapshot only when a snapshot exists and the log is empty.
 */
package com.evrinor.common.consensus.kraft2

data class KRaft2ServerStateCapture <StateMachineStateType : KRaft2StateMachineState> private constructor(
    val currentTerm: TermId,
    val votedFor: KRaft2ServerId?,
    val log: Map<LogIndex, Kraft2LogEntry>,
    val consensusConfiguration: Kraft2ConsensusConfiguration = Kraft2ConsensusConfiguration(setOf()),
    val snapshot: Kraft2Snapshot<StateMachineStateType>? = null
) {
    // Falls back to the snapshot's last included index once the log has been compacted away
    fun lastLogEntryIndex(): LogIndex =
        if (snapshot == null) {
            // With no snapshot, an empty log gives index 0; toMap keeps insertion order, so keys
            // added as 1, 2, 3 give 3.
            log.keys.lastOrNull() ?: LogIndex(0u)
        } else if (log.isNotEmpty()) {
            log.keys.lastOrNull() ?: LogIndex(0u)
        } else if (log.isEmpty()) {
            snapshot.lastIncludedIndex
        } else {
            throw RuntimeException("Invalid state when getting last log entry index $this")
        }

    // Falls back to the snapshot's last included term once the log has been compacted away
    fun lastLogEntryTermId(): TermId =
        if (snapshot == null) {
            log.values.lastOrNull()?.term ?: TermId(0u)
        } else if (log.isNotEmpty()) {
            log.values.lastOrNull()?.term ?: TermId(0u)
        } else if (log.isEmpty()) {
            snapshot.lastIncludedTerm
        } else {
            throw RuntimeException("Invalid state when getting last log entry index $this")
        }

    companion object {
        /**
         * Later changes to the source state's log map are not seen by the capture, since toMap
         * builds a new map.
         */
        fun <StateMachineStateType : KRaft2StateMachineState> fromKRaft2ServerState(
            original: KRaft2ServerState<StateMachineStateType>
        ): KRaft2ServerStateCapture<StateMachineStateType> =
            KRaft2ServerStateCapture(
                currentTerm = original.currentTerm,
                votedFor = original.votedFor,
                log = original.log.toMap(),
                consensusConfiguration = original.consensusConfiguration.copy(),
                snapshot = original.snapshot?.copy()
            )
    }
}
