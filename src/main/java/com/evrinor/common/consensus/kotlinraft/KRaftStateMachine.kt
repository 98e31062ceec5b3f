package com.evrinor.common.consensus.kotlinraft

/**
 * The caller's state machine: committed entries are applied in log order, and a snapshot
 * replaces the whole state.
 */
interface KRaftStateMachine<LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot> {
    suspend fun processUpdate(update: LogEntryType)
    suspend fun loadFromSnapshot(snapshot: SnapshotType)
    suspend fun saveToSnapshot(): SnapshotType
}
