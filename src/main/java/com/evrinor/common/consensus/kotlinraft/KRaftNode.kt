/*
 * Declares what a consensus node offers: start and stop, status, handling of incoming messages,
 * appends to the log, membership changes, snapshot persistence, and queries against its state
 * machine.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

@Deprecated("Replaced by kraft2")
interface KRaftNode<LogEntryType: KRaftLogEntry, SnapshotType: KRaftStateMachineSnapshot, StateMachineType: KRaftStateMachine<LogEntryType, SnapshotType>> {

    fun nodeStatus(): NodeStatus

    suspend fun start(): Job

    suspend fun stop()

    suspend fun persistSnapshotAndStateToStorage()

    suspend fun receiveMessage(from: KRaftNodeId, message: KRaftMessage): KRaftMessageResponse?

    suspend fun appendToConsensusLog(update: LogEntryType?): AppendToConsensusLogResult

    /**
     * The result comes back as a Deferred, so the block's value may arrive after this call
     * returns.
     */
    suspend fun<ReturnType> queryStateMachineIfSafe(safeToQueryBlock: suspend StateMachineType.() -> ReturnType): Deferred<ReturnType>

    suspend fun addServerToConsensus(newServer: KRaftNodeId)

    suspend fun removeServerFromConsensus(serverToRemove: KRaftNodeId)
}
