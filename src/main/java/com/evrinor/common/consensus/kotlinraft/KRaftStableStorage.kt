package com.evrinor.common.consensus.kotlinraft

/**
 * Keeps what a node must not lose across a restart: term and vote, the log and the last
 * snapshot. A load gives null while nothing was persisted.
 */
interface KRaftStableStorage<LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot> {
    fun persistLog(log: PersistableLog<LogEntryType>)
    fun loadLog(): PersistableLog<LogEntryType>?
    fun persistState(state: PersistableNodeState)
    fun loadState(): PersistableNodeState?
    fun persistSnapshot(snapshot: Snapshot<SnapshotType>)
    fun loadSnapshot(): Snapshot<SnapshotType>?
}
