/*
 * Shared helpers for a Raft node, written as extension functions on KRaftNodeImpl: node-state
 * updates, persistence and restore of term, vote, log and snapshot, snapshot creation, follower
 * index bookkeeping, building the next message for a follower, and the vote up-to-date check.
 * Every node-state change goes through updateNodeState, a compare-and-set loop that logs a JSON
 * diff and persists whenever term or vote changed. The three load functions all take
 * receiverMutex, then appendMutex, then stateMachineUpdateMutex, in that order.
 * createAndStoreSnapshot instead expects its caller to already hold the first two, and locks the
 * third itself.
 */
package com.evrinor.common.consensus.kotlinraft

import com.evrinor.common.consensus.kotlinraft.KRaftNodeImpl.Companion.logger
import com.evrinor.common.consensus.kotlinraft.KRaftNodeImpl.NodeState
import com.evrinor.utils.logging.compareJsonObjects
import com.evrinor.utils.logging.diffJson
import com.evrinor.utils.logging.times
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Random.nextInt(200, 1000) excludes its upper bound, so the timeout is from 200 to 999
 * milliseconds.
 */
internal fun randomElectionDuration(): Duration = Random.nextInt(200, 1000).toDuration(DurationUnit.MILLISECONDS)

/**
 * Log prefix that grows with the node id so that each node's lines sit in their own column;
 * diffRaftSerializable passes compareJsonObjects a matching offset of (id - 1) * 40 + 17.
 */
internal fun <LogEntryType: KRaftLogEntry, SnapshotType: KRaftStateMachineSnapshot, StateMachineType: KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.tabLogUsingId(): String {
    return (" ".times(nodeId.id.toInt() - 1).times(40) + nodeId.id.toString() + ":")
}

/**
 * Encodes both values with diffJson and renders their difference between START and END banner
 * lines, indented for this node. Node 1 gets an offset of 17 and node 3 gets 97.
 */
internal fun <LogEntryType: KRaftLogEntry, SnapshotType: KRaftStateMachineSnapshot, StateMachineType: KRaftStateMachine<LogEntryType, SnapshotType>, TYPE> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.diffRaftSerializable(left: TYPE, right: TYPE, serializer: KSerializer<TYPE>): String {
    val leftJson = diffJson.encodeToJsonElement(serializer, left)
    val rightJson = diffJson.encodeToJsonElement(serializer, right)
    // Only JSON objects can be compared here; if either value encodes to a primitive or an array,
    // the call throws instead of returning text.
    if (leftJson is JsonObject && rightJson is JsonObject) {
        val builder: StringBuilder = StringBuilder()
        builder.append(tabLogUsingId() + " " + "Node-" + nodeId.id.toString() + "\n")
        builder.append(tabLogUsingId() + " " + " ".times(17) + " ======= DIFF START =======").append('\n')
        builder.append(
            compareJsonObjects(
                leftJson,
                rightJson,
                (nodeId.id.toInt() - 1) * 40 + 17,
            ),
        ).append('\n')
        builder.append(tabLogUsingId() + " " + " ".times(17) + " ======= DIFF END   =======").append('\n')
        return builder.toString()

    } else {
        throw RuntimeException("Cant diff")
    }
}

/**
 * Applies newNodeStateLambda atomically to the current node state. On contention compareAndSet
 * fails and the lambda is called again on the newer value, so it can run more than once and should
 * only compute a copy.
 */
internal fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.updateNodeState(newNodeStateLambda: (NodeState) -> NodeState) {
    var oldState: NodeState
    var newState: NodeState
    do {
        oldState = currentStateAtomic.value
        newState = newNodeStateLambda(oldState)
    } while (currentStateAtomic.compareAndSet(oldState, newState).not())

    // The diff is built from the exact pair that won the compare-and-set, so it shows this change
    // alone.
    logger.debug(
        diffRaftSerializable(oldState, newState, NodeState.serializer())
    )

    // storeState writes only currentTerm and votedFor, so disk is touched only when one of those
    // two fields changes.
    if (oldState.currentTerm != newState.currentTerm ||
        oldState.votedFor != newState.votedFor
    ) {
        storeState()
    }
}

/**
 * Wraps the in-memory log in a PersistableLog and hands it to stable storage; no mutex is taken
 * here.
 */
internal fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.storeLog() {
    logger.debug(tabLogUsingId() + " " + "Storing log")
    val stableLog = PersistableLog(
        logAndSnapshot.log
    )

    kRaftStableStorage.persistLog(stableLog)
    logger.debug(tabLogUsingId() + " " + "Log stored")
}

internal suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.loadLog() {
    logger.info("Restoring state and log")
    // Holding all three mutexes keeps receiving, appending and applying out of the log while it is
    // replaced.
    receiverMutex.withLock {
        appendMutex.withLock {
            stateMachineUpdateMutex.withLock {
                val loadedLog = kRaftStableStorage.loadLog()
                // When storage has no log, the in-memory log is left as it is.
                if (loadedLog != null) {
                    // The clear and the refill run inside one exclusive block, so other code using
                    // exclusive never sees a half-loaded log.
                    logAndSnapshot.exclusive {
                        it.log.clear()
                        it.log.addAll(
                            loadedLog.persistedLog
                        )
                    }
                    logger.info("Log restored")
                } else {
                    logger.info("No log on load")
                }
            }
        }
    }
}

/**
 * Persists just currentTerm and votedFor; lastAppliedIndex, matchIndex, nextIndex and the rest of
 * NodeState are not stored.
 */
internal fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.storeState() {
    logger.debug(tabLogUsingId() + " " + "Storing state")
    val stableState = PersistableNodeState(
        currentTerm = currentState.currentTerm,
        votedFor = currentState.votedFor
    )
    kRaftStableStorage.persistState(stableState)
    logger.debug(tabLogUsingId() + " " + "State stored")
}

/**
 * Merges the stored term and vote into the current state. Because this goes through
 * updateNodeState, any change causes storeState to write the loaded values straight back.
 */
internal suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.loadState() {
    logger.info("Restoring state and log")
    receiverMutex.withLock {
        appendMutex.withLock {
            stateMachineUpdateMutex.withLock {
                val state = kRaftStableStorage.loadState()
                if (state != null) {
                    updateNodeState {
                        it.copy(
                            currentTerm = state.currentTerm,
                            votedFor = state.votedFor
                        )
                    }
                    logger.info("State restored")
                } else {
                    logger.info("No state on load")
                }
            }
        }
    }
}

/**
 * This modifies the log by removing the entries with old index,
 * Snapshot must be stored before modifying the log
 */
internal suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.createAndStoreSnapshot() {
    // The caller must already hold appendMutex and receiverMutex. Only isLocked is checked, so the
    // call fails fast when either mutex is free.
    logger.info(tabLogUsingId() + " " + "Creating snapshot")
    if (this.appendMutex.isLocked.not()) {
        throw RuntimeException("Append running mutex must be locked!")
    }
    if (this.receiverMutex.isLocked.not()) {
        throw RuntimeException("Receiver mutex must be locked!")
    }

    // Locking here keeps the state machine from moving between saveToSnapshot and the read of
    // lastAppliedIndex, so the snapshot content matches the index recorded for it.
    stateMachineUpdateMutex.lock()
    try {

    // The state machine is saved before the log is touched, so the content reflects everything
    // applied up to currentState.lastAppliedIndex.
    val currentCustomSnapshot = stateMachine.saveToSnapshot()
    logAndSnapshot.exclusive { logAndSnapshot ->
        val lastApplied = logAndSnapshot.getEntryWithLogIndexOrNull(currentState.lastAppliedIndex)
        val currentSnapshot = logAndSnapshot.snapshotRef.value
        val lastAppliedIndex: ULong
        val lastAppliedTerm: ULong
        // The three branches pick the index and term the snapshot claims to cover. For example,
        // with lastAppliedIndex 12 still in the log at term 3, the snapshot covers index 12, term
        // 3.
        if (lastApplied == null && currentSnapshot != null) {
            //This case can happen when we remove log entries, so lastApplied is in snapshot, but it is not in the log
            lastAppliedIndex = currentSnapshot.snapshotInformation.lastIncludedIndex
            lastAppliedTerm = currentSnapshot.snapshotInformation.lastIncludedTerm
        } else if (lastApplied == null && currentSnapshot == null) {
            //This case can happen if we are trying to create the first snapshot
            lastAppliedIndex = 0u
            lastAppliedTerm = 0u
        } else {
            // This branch also runs when an entry is found although no earlier snapshot exists,
            // which is why it does not check currentSnapshot.
            lastAppliedIndex = lastApplied!!.index
            lastAppliedTerm = lastApplied.term
        }

        // term is the node's current term, while lastIncludedTerm is the term of the last covered
        // entry, and the two can differ.
        val currentSnapshotInformation = SnapshotInformation(
            term = currentState.currentTerm,
            leaderId = nodeId,
            lastIncludedIndex = lastAppliedIndex,
            lastIncludedTerm = lastAppliedTerm
        )
        val snapshot = Snapshot(currentSnapshotInformation, currentCustomSnapshot)
        // Written to stable storage before the in-memory reference is swapped.
        kRaftStableStorage.persistSnapshot(snapshot)
        logger.info(
            "${tabLogUsingId()} Snapshot information $currentSnapshotInformation"
        )
        this.logAndSnapshot.snapshotRef.value = snapshot
        logAndSnapshot.updateSnapshot(snapshot)

        // Removes log entries up to and including the covered index; with index 12, entries 1
        // through 12 go. When lastApplied is null, indexOrZero passes 0.
        logAndSnapshot.deleteAllEntriesIncludingIndex(
            lastApplied.indexOrZero(),
        )
        logger.debug(tabLogUsingId() + " " + "Log after snapshot creation " + logAndSnapshot.debugLogToString())
        logger.debug(tabLogUsingId() + " " + "Snapshot last index " + this.logAndSnapshot.snapshotRef.value?.snapshotInformation?.lastIncludedIndex)
    }
    } finally {
        // Released in finally so that a throwing saveToSnapshot or persistSnapshot does not leave
        // state machine updates blocked.
        stateMachineUpdateMutex.unlock()
    }
    logger.info(tabLogUsingId() + " " + "Snapshot created")
}

internal suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.loadSnapshot() {
    logger.info("Restoring snapshot")
    receiverMutex.withLock {
        appendMutex.withLock {
            stateMachineUpdateMutex.withLock {
                // When storage holds no snapshot, log, state and state machine stay unchanged.
                val snapshot = kRaftStableStorage.loadSnapshot()
                if (snapshot != null) {
                    logger.info(
                        "Last snapshot info ${snapshot.snapshotInformation}",
                    )
                    // The snapshot is installed in logAndSnapshot before the node state and the
                    // state machine are updated.
                    logAndSnapshot.updateSnapshot(snapshot)
                    // After a restore the node counts everything in the snapshot as applied, and
                    // its term is at least the snapshot's term field.
                    updateNodeState {
                        it.copy(
                            currentTerm = maxOf(it.currentTerm, snapshot.snapshotInformation.term),
                            lastAppliedIndex = snapshot.snapshotInformation.lastIncludedIndex
                        )
                    }

                    // The stored content is cast to SnapshotType without a check; the state
                    // machine is then rebuilt from it.
                    stateMachine.loadFromSnapshot(snapshot.snapshotContent as SnapshotType)
                    logger.info("Snapshot restored")
                } else {
                    logger.info("No snapshot on load")
                }
            }
        }
    }
}

/**
 * Records how far a follower's log is confirmed to match ours. A node with no entry counts as 0,
 * so confirming 0 for an unknown node changes nothing.
 */
internal fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.updateMatchMap(
    nodeId: KRaftNodeId,
    logEntryConfirmedOnNode: ULong
) {
    if (currentState.matchIndex[nodeId] ?: 0u != logEntryConfirmedOnNode) {
        updateNodeState {
            it.copy(
                matchIndex = it.matchIndex + (nodeId to logEntryConfirmedOnNode)
            )
        }
        // The commit index is recomputed only after a real change, since only match values can
        // move it.
        updateCommittedIndex()
    }
}

/**
 * Sets the next log index to send to a follower. As with matchIndex, a missing entry reads as 0
 * and an unchanged value skips the state update.
 */
internal fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.updateNextMap(
    nodeId: KRaftNodeId,
    nextLogEntryToSend: ULong
) {
    if (KRaftNodeImpl.debugMessages) {
        logger.info(tabLogUsingId() + "NXT: " + nodeId.id.toString() + ": " + nextLogEntryToSend.toString())
    }
    if (currentState.nextIndex[nodeId] ?: 0u != nextLogEntryToSend) {
        updateNodeState {
            it.copy(
                nextIndex = it.nextIndex + (nodeId to nextLogEntryToSend)
            )
        }
    }
}
/**
 * Moves the follower's next index, or steps this node down, based on why an append was rejected;
 * match values are never changed here.
 */
internal fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleAppendEntryError(
    followerId: KRaftNodeId,
    response: KRaftMessageResponse.AppendEntriesResponse
) {
    when (response.error) {
        is AppendEntriesError.MissingEntries -> {
            // The follower holds entries up to this index, not yet known to match ours. For
            // example, 7 sets next to 8; match is left unchanged.
            val lastAvailableEntryIndex = response.error.lastAvailableEntryIndex
            updateNextMap(
                followerId,
                lastAvailableEntryIndex + 1u
            )
        }
        is AppendEntriesError.ConflictingEntries -> {
            // Next moves back to the first index of the conflicting term, so that whole term is
            // resent; match is left unchanged.
            updateNextMap(
                followerId,
                response.error.firstEntryIndexInTerm
            )
        }
        is AppendEntriesError.TermTooOld -> {
            // The follower reported a newer term, so this node adopts it. updateNodeState persists
            // the new term before demoteToFollower runs.
            updateNodeState {
                it.copy(
                    currentTerm = response.error.followerTerm
                )
            }
            demoteToFollower(null)
        }
        is AppendEntriesError.IndexAlreadyInSnapshot -> {
            // The follower already has everything up to its snapshot's last index, so sending
            // resumes right after it; 20 becomes 21.
            updateNextMap(
                followerId,
                response.error.lastIndexInSnapshot + 1u
            )
        }
        null -> {
            //No error
        }
    }
}


/**
 * Builds the next message for one follower. The term and commit index come from the caller rather
 * than currentState, so a single sending round uses one consistent pair.
 */
internal suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.prepareAppendRequestOrInstallSnapshotRequest(
    appendOrHeartbeatId: UInt,
    followerId: KRaftNodeId,
    currentTerm: ULong,
    currentCommittedIndex: ULong
): KRaftMessage {
    // Reading nextIndex, the previous entry, the snapshot and the slice inside one exclusive block
    // keeps them consistent with each other.
    return logAndSnapshot.exclusive {
        val nextEntryToSendLogIndex = currentState.nextIndex[followerId] ?: 0u
        if (KRaftNodeImpl.debugMessages) {
            logger.info("[${appendOrHeartbeatId}]NEXTTSND ${followerId.id}:${nextEntryToSendLogIndex}")
        }
        logger.debug(
            "${tabLogUsingId()}Preparing message. Next to ${followerId.id} is ${nextEntryToSendLogIndex}, last in snapshot ${logAndSnapshot.snapshotRef.value?.snapshotInformation?.lastIncludedIndex} lastInLog ${logAndSnapshot.lastIndexOrZero}",
        )
        val previousEntry = logAndSnapshot.getEntryWithLogIndexOrNull(nextEntryToSendLogIndex - 1u)
        val previousIndex: ULong
        val previousTerm: ULong
        val currentSnapshot = logAndSnapshot.snapshotRef.value
        // When the entry before next has been moved into the snapshot, the snapshot's last index
        // and term serve as prevLog. For example, with a snapshot through 20 at term 4 and next
        // 21, the result is 20 and term 4.
        if (previousEntry == null && currentSnapshot != null) {
            previousIndex = currentSnapshot.snapshotInformation.lastIncludedIndex
            previousTerm = currentSnapshot.snapshotInformation.lastIncludedTerm
        } else {
            // When there is no snapshot and no such entry, indexOrZero and termOrZero give 0 for
            // both.
            previousIndex = previousEntry.indexOrZero()
            previousTerm = previousEntry.termOrZero()
        }

        val message = when (logAndSnapshot.getIndexContextualPosition(nextEntryToSendLogIndex)) {
            // Once next falls inside the snapshot, the entries it needs are gone from the log, so
            // the whole snapshot is sent and prevLog is not used.
            KRaftIndexContextualPosition.IN_SNAPSHOT -> {
                //We need to send the entire snapshot
                logger.debug(
                    "${tabLogUsingId()} Sending snapshot to ${followerId.id}"
                )
                KRaftMessage.InstallSnapshot(
                    consensusName = consensusName,
                    snapshot = logAndSnapshot.snapshotOrNull!!

                )
            }

            KRaftIndexContextualPosition.LAST_INDEX_IN_SNAPSHOT -> {
                //Last index went into snapshot, send the entire snapshot
                logger.debug(
                    "${tabLogUsingId()} Sending snapshot to ${followerId.id}"
                )
                KRaftMessage.InstallSnapshot(
                    consensusName = consensusName,
                    snapshot = logAndSnapshot.snapshotOrNull!!
                )
            }

            KRaftIndexContextualPosition.IN_LOG -> {
                //We need to send entries from available log
                val lastEntryLogIndex: ULong = logAndSnapshot.lastIndexOrZero
                // Sends every entry from next through the last log index in one message, so a
                // follower that is far behind gets the full gap at once.
                val entriesToSend = logAndSnapshot.getSlice(nextEntryToSendLogIndex, lastEntryLogIndex)
                logger.debug(
                    "Log-${nodeId.id} ${logAndSnapshot.debugLogToString()}"
                )
                logger.debug(
                    "${tabLogUsingId()} entries to send to ${followerId.id}: $nextEntryToSendLogIndex Last available entry: $lastEntryLogIndex. Size: ${entriesToSend.size}"
                )
                KRaftMessage.AppendEntries(
                    consensusName = consensusName,
                    term = currentTerm,
                    leaderId = nodeId,
                    prevLogIndex = previousIndex,
                    prevLogTerm = previousTerm,
                    entries = entriesToSend,
                    leadersCommitIndex = currentCommittedIndex,

                    )
            }

            // Next is the last entry, so the message carries just that one entry.
            KRaftIndexContextualPosition.LAST_INDEX -> {
                //We have last index, use it
                KRaftMessage.AppendEntries(
                    consensusName = consensusName,
                    term = currentTerm,
                    leaderId = nodeId,
                    prevLogIndex = previousIndex,
                    prevLogTerm = previousTerm,
                    entries = listOf(logAndSnapshot.lastEntryOrNull!!),
                    leadersCommitIndex = currentCommittedIndex,

                    )
            }

            // The follower already has everything, so an empty AppendEntries still carries the
            // term and commit index.
            KRaftIndexContextualPosition.AFTER_LAST_INDEX -> {
                //We just have to keep the follower alive via a heartbeat
                KRaftMessage.AppendEntries(
                    consensusName = consensusName,
                    term = currentTerm,
                    leaderId = nodeId,
                    prevLogIndex = previousIndex,
                    prevLogTerm = previousTerm,
                    entries = emptyList<LogEntry<LogEntryType>>(),
                    leadersCommitIndex = currentCommittedIndex,

                    )
            }
        }

        return@exclusive message
    }
}
/**
 * Vote check for an election: the higher last term wins, and equal terms fall back to the longer
 * log. With ours at index 10, term 3, a requester at index 8, term 4 passes, and one at index 9,
 * term 3 does not.
 */
internal fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>> KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.requesterLogIsAtLeastUpToDate(
    ourLastIndex: ULong,
    ourLastTerm: ULong,
    requesterLastIndex: ULong,
    requesterLastTerm: ULong
): Boolean {
    if (requesterLastTerm > ourLastTerm) {
        return true
    } else if (requesterLastTerm == ourLastTerm) {
        return requesterLastIndex >= ourLastIndex
    } else {
        return false
    }
}
