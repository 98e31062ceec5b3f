/*
 * Handles the three incoming request kinds of this Raft node: append entries, vote requests and
 * install snapshot requests. Each public handler checks the sender or term and then dispatches on
 * the node's current role to a role-specific variant. Candidate and leader variants may step the
 * node down to follower and then reuse the follower variant. The follower path edits the log
 * inside logAndSnapshot.exclusive, advances commitIndex and then applies committed entries to the
 * state machine through processCommittedEntries. All of them read and replace node state through
 * currentState and updateNodeState.
 */
package com.evrinor.common.consensus.kotlinraft

import com.evrinor.common.consensus.kotlinraft.KRaftNodeImpl.Companion.logger
import kotlin.comparisons.minOf
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.withLock

/**
 * Requests from an older term are rejected for every role, so the role handlers only see terms at
 * least equal to ours unless called from elsewhere. For example, with our term 5 and a message
 * term 4, the reply is unsuccessful and carries TermTooOld(5).
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleAppendEntriesMessage(
    from: KRaftNodeId,
    message: KRaftMessage.AppendEntries<LogEntryType>
): KRaftMessageResponse.AppendEntriesResponse {
    //Reject messages from an older term before looking at the role
    if (currentState.currentTerm > message.term) {
        return KRaftMessageResponse.AppendEntriesResponse(
            currentState.currentTerm,
            false,
            AppendEntriesError.TermTooOld(currentStateAtomic.value.currentTerm)
        )
    } else {
        return when (currentStateAtomic.value.role) {
            KRaftRole.FOLLOWER -> handleAppendEntriesMessageAsFollower(from, message)
            KRaftRole.CANDIDATE -> handleAppendEntriesMessageAsCandidate(from, message)
            KRaftRole.LEADER -> handleAppendEntriesMessageAsLeader(from, message)
        }
    }
}

/**
 * Only acts when prevLogIndex is below lastAppliedIndex. Each incoming entry with an index below
 * lastAppliedIndex is compared by equality with the local entry at that index. Every mismatch is
 * logged before the single exception is thrown, so one call reports all differing indexes.
 */
fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.validateAppendRequest(message: KRaftMessage.AppendEntries<LogEntryType>) {
    if (message.prevLogIndex < currentState.lastAppliedIndex) {
        /*
         * Checking for mismatch with already committed log
         */
        var valid = true
        val committedEntriesInMessage = message.entries.filter {
            it.index < currentState.lastAppliedIndex
        }
        committedEntriesInMessage.forEach {
            val counterpart = logAndSnapshot.getEntryWithLogIndexOrNull(it.index)
            if (it != counterpart) {
                logger.debug(
                    "${this.tabLogUsingId()} Found committed log mismatch! Our log $counterpart, incoming $it"
                )
                valid = false
            }
        }
        if (!valid) {
            throw RuntimeException("Committed log mismatch!")
        }
    }
}

/**
 * Runs the whole check-and-edit sequence while holding the exclusive access of logAndSnapshot, so
 * the lookup, truncation, append and commit steps see one consistent log. Failure replies still
 * record the leader, the message term and the heartbeat time. Success replies do the same later,
 * together with the new commit index.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleAppendEntriesMessageAsFollower(
    from: KRaftNodeId,
    message: KRaftMessage.AppendEntries<LogEntryType>
): KRaftMessageResponse.AppendEntriesResponse {
    return logAndSnapshot.exclusive { log ->
        logger.debug(
            "${nodeId.id}-PRE: ${logAndSnapshot.debugLogToString()}"
        )
        // Taken once, before any work, so every state update in this call stores the same receive
        // time.
        val messageReceivedAt = clock.now()
        // Null when the log holds no entry at prevLogIndex. In that case the position check below
        // decides the reply instead of the term comparison.
        val entryWithIndex = log.getEntryWithLogIndexOrNull(message.prevLogIndex)
        if (entryWithIndex != null && message.prevLogTerm != entryWithIndex.term) {
            // The first index of the conflicting entry's term is reported back, so the leader
            // resends from there. For example, entries 4 to 9 of term 3 report 4.
            val firstEntryIndexInTerm = log.log.first { it.term == entryWithIndex.termOrZero() }.index
            logger.debug(
                "${tabLogUsingId()}Term conflict ${entryWithIndex} incoming ${message}"
            )

            // The callers only get here when the message term is not below ours, so adopting the
            // leader and term is valid even though the entries are refused.
            updateNodeState {
                it.copy(
                    currentLeader = message.leaderId,
                    currentTerm = message.term,
                    lastHeartbeatReceivedAt = messageReceivedAt
                )
            }

            KRaftMessageResponse.AppendEntriesResponse(
                currentState.currentTerm,
                false,
                AppendEntriesError.ConflictingEntries(
                    firstEntryIndexInTerm
                )
            )
        } else {
            // Classifies prevLogIndex against the snapshot and the log. Only the
            // LAST_INDEX_IN_SNAPSHOT, IN_LOG and LAST_INDEX branches append entries and reply with
            // success.
            val indexContextualPosition = log.getIndexContextualPosition(message.prevLogIndex)
            val response = when (indexContextualPosition) {
                KRaftIndexContextualPosition.IN_SNAPSHOT -> {
                    //Target index is already included in snapshot, respond with our current snapshotLastIndex
                    updateNodeState {
                        it.copy(

                            lastHeartbeatReceivedAt = messageReceivedAt,
                            currentLeader = message.leaderId,
                            currentTerm = message.term
                        )
                    }
                    // The reply carries snapshotLastIndex, so the sender learns the point from
                    // which this node can accept entries.
                    KRaftMessageResponse.AppendEntriesResponse(
                        currentState.currentTerm,
                        false,
                        AppendEntriesError.IndexAlreadyInSnapshot(log.snapshotLastIndex)
                    )
                }
                // prevLogIndex is exactly the last index covered by the snapshot, so every log
                // entry after the snapshot is replaced by the incoming entries.
                KRaftIndexContextualPosition.LAST_INDEX_IN_SNAPSHOT -> {
                    //Delete all existing entries
                    if (!log.isEmpty()) {
                        log.deleteAllEntries()
                    }
                    //Add all new entries
                    log.addToLog(message.entries)
                    storeLog()
                    KRaftMessageResponse.AppendEntriesResponse(currentState.currentTerm, true)

                }
                // prevLogIndex matches an entry inside the log, so everything after it is dropped
                // before appending. For example, with prevLogIndex 5 and a log up to 9, entries 6
                // to 9 are deleted and the message entries are added from 6 on.
                KRaftIndexContextualPosition.IN_LOG -> {
                    logger.warn(
                        "${tabLogUsingId()} Rewriting log R:${from.id}->${nodeId.id}: ${message}"
                    )
                    //We need to remove all entries in the log after this index, and add all new entries
                    log.deleteAllEntriesStartingFromIndexToEnd(message.prevLogIndex + 1u)
                    log.addToLog(message.entries)
                    storeLog()
                    KRaftMessageResponse.AppendEntriesResponse(currentState.currentTerm, true)
                }
                // prevLogIndex is our last index, so the new entries simply extend the log and
                // nothing is deleted.
                KRaftIndexContextualPosition.LAST_INDEX -> {
                    //We only have to add entries to log and we're done
                    log.addToLog(message.entries)
                    storeLog()
                    KRaftMessageResponse.AppendEntriesResponse(currentState.currentTerm, true)
                }
                // The sender is ahead of us. The reply carries our last index so the sender can
                // resend from the point after it.
                KRaftIndexContextualPosition.AFTER_LAST_INDEX -> {
                    updateNodeState {
                        it.copy(
                            lastHeartbeatReceivedAt = messageReceivedAt,
                            currentLeader = message.leaderId,
                            currentTerm = message.term
                        )
                    }
                    //This and after are just not present in the log
                    KRaftMessageResponse.AppendEntriesResponse(
                        currentState.currentTerm, false,
                        AppendEntriesError.MissingEntries(log.lastIndexOrZero)
                    )
                }
            }
            // Only successful appends move the commit index, because only then does the log match
            // the leader up to the new entries.
            if (response.success) {
                //Update commit index, process log
                val finalCommitIndex = if (message.leadersCommitIndex > currentState.commitIndex) {
                    minOf(message.leadersCommitIndex, log.lastIndexOrZero)
                } else {
                    currentState.commitIndex
                }

                updateNodeState {
                    it.copy(
                        lastHeartbeatReceivedAt = messageReceivedAt,
                        currentLeader = message.leaderId,
                        currentTerm = message.term,
                        commitIndex = finalCommitIndex
                    )
                }
                logger.debug(
                    "${tabLogUsingId()} Process committed entries from ${currentState.lastAppliedIndex} to $finalCommitIndex"
                )

                // Read before the call. For example, with lastAppliedIndex 4 and finalCommitIndex
                // 7, entries 5 to 7 are applied and lastAppliedIndex becomes 7.
                val lastAppliedIndex = currentState.lastAppliedIndex
                processCommittedEntries(lastAppliedIndex, finalCommitIndex)
                // Runs after the commit index and applied entries are updated, so pending queries
                // see the new state.
                executePendingQueries()

                logger.debug(
                    "${nodeId.id}-POST: ${logAndSnapshot.debugLogToString()}"
                )
            }

            response
        }
    }
}

/**
 * Applies log entries from lastAppliedLogIndex + 1 through committedLogIndex to the state machine
 * and then sets lastAppliedIndex to committedLogIndex. It holds stateMachineUpdateMutex for the
 * whole time and requires logAccessMutex to be held by the caller.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.processCommittedEntries(
    lastAppliedLogIndex: KRaftLogIndexType,
    committedLogIndex: KRaftLogIndexType
) {
    //If lastAppliedLog == commitedIndex all entries are already in state machine
    if (lastAppliedLogIndex > committedLogIndex) {
        logger.warn("lastAppliedLogIndex > committedLogIndex: $lastAppliedLogIndex > $committedLogIndex")
        return
    }
    // Locked before the checks below, so every exit after this point must unlock. The early return
    // and the catch block unlock explicitly.
    stateMachineUpdateMutex.lock()
    try {
    // isLocked only shows that some holder has the log mutex. Callers such as the follower append
    // path call this while inside the exclusive log block.
    if (!logAndSnapshot.logAccessMutex.isLocked) {
        throw RuntimeException("Log access mutex must be locked before processing commited entries")
    }
    // Equal indexes mean nothing is left to apply. This return skips the unlock after the try
    // block, so the mutex is released here.
    if (lastAppliedLogIndex == committedLogIndex) {
        stateMachineUpdateMutex.unlock()
        return
    }
    val toProcessSubList = logAndSnapshot.getSubList(
        lastAppliedLogIndex + 1u,
        committedLogIndex
    )
    logger.debug(
        "${tabLogUsingId()} ${toProcessSubList.joinToString { it.index.toString() }}"
    )
    logger.debug(
        "${tabLogUsingId()} toProcessSize ${toProcessSubList.size}"
    )
    // Entries whose entry is null are skipped, but lastAppliedIndex still moves past them below.
    toProcessSubList.forEach {
        if (it.entry != null) {
            stateMachine.processUpdate(it.entry  as LogEntryType)
        }
    }
    updateNodeState {
        it.copy(
            lastAppliedIndex = committedLogIndex
        )
    }
    } catch (e: Throwable) {
        stateMachineUpdateMutex.unlock()
        throw e
    }
    stateMachineUpdateMutex.unlock()
}

/**
 * A candidate that sees a leader with a term at least equal to its own steps down. The follower
 * path then adopts the message term.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleAppendEntriesMessageAsCandidate(
    from: KRaftNodeId,
    message: KRaftMessage.AppendEntries<LogEntryType>
): KRaftMessageResponse.AppendEntriesResponse {
    //Check if leader term >= then our own and switch to follower
    if (message.term >= currentState.currentTerm) {
        //Somebody was elected, handle it as a message to a follower
        updateNodeState {
            it.copy(
                currentLeader = message.leaderId,
                role = KRaftRole.FOLLOWER
            )
        }
        // Retries until the job it cancelled is the one it clears. If another coroutine replaced
        // candidateJob in between, the new job is cancelled too before being set to null.
        do {
            val cur = candidateJob.value
            cur?.cancel("Somebody else was elected as leader")
        } while (!candidateJob.compareAndSet(cur, null))
        return handleAppendEntriesMessageAsFollower(from, message)
    } else {
        return KRaftMessageResponse.AppendEntriesResponse(
            currentState.currentTerm,
            false,
            AppendEntriesError.TermTooOld(currentStateAtomic.value.currentTerm)
        )
    }

}

/**
 * Two leaders in one term is treated as an error. A higher term demotes this node and handles the
 * message as a follower would. A lower term is rejected.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleAppendEntriesMessageAsLeader(
    from: KRaftNodeId,
    message: KRaftMessage.AppendEntries<LogEntryType>
): KRaftMessageResponse.AppendEntriesResponse {
    // The claimed leader must be the sender, otherwise the request throws instead of replying.
    if (from != message.leaderId) {
        throw RuntimeException("Message claims leader is ${message.leaderId} and we received it from $from")
    }
    if (message.term > currentState.currentTerm) {
        demoteToFollower(message.leaderId)
        return handleAppendEntriesMessageAsFollower(from, message)
    } else if (message.term == currentState.currentTerm) {
        throw RuntimeException("${nodeId.id} Someone else is claiming to be a leader in term that we won")
    } else if (message.term < currentState.currentTerm) {
        return KRaftMessageResponse.AppendEntriesResponse(
            currentState.currentTerm,
            false,
            AppendEntriesError.TermTooOld(currentStateAtomic.value.currentTerm)
        )
    } else {
        throw RuntimeException("Should be impossible.")
    }

}

/**
 * The sender must be the candidate named in the request. The reply then depends on the role held
 * at this moment.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleVoteRequest(
    from: KRaftNodeId,
    request: KRaftMessage.VoteRequest
): KRaftMessageResponse.VoteResponse {
    if (from != request.candidateId) {
        throw RuntimeException("From $from and candidate id mismatch ${request.candidateId}")
    }

    return when (currentState.role) {
        KRaftRole.FOLLOWER -> handleVoteRequestAsFollower(from, request)
        KRaftRole.CANDIDATE -> handleVoteRequestAsCandidate(from, request)
        KRaftRole.LEADER -> handleVoteRequestAsLeader(from, request)
    }
}

/**
 * Checks the cases in order: higher term with an up-to-date log, higher term with an out-of-date
 * log, lower term, vote already given to someone else, out-of-date log, and finally granting. For
 * example, with our term 3 and a request for term 4 from an up-to-date candidate, the term becomes
 * 4, the vote is recorded and it is granted.
 */
fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleVoteRequestAsFollower(
    from: KRaftNodeId,
    request: KRaftMessage.VoteRequest
): KRaftMessageResponse.VoteResponse {

    //term < currentTerm -> reject
    //votedFor == null || votedFor == candidateId && lastLogIndex(request) >= index(ourLog)
    //node has not voted yet

    val lastLogIndex = logAndSnapshot.lastIndexOrZero
    val lastLogTerm = logAndSnapshot.lastTermOrZero
    val requesterIsAtLeastUpToDate = requesterLogIsAtLeastUpToDate(
        lastLogIndex,
        lastLogTerm,
        request.lastLogIndex,
        request.lastLogTerm
    )
    return if (request.term > currentState.currentTerm && requesterIsAtLeastUpToDate) {
        updateNodeState {
            it.copy(
                lastHeartbeatReceivedAt = clock.now(),
                currentTerm = request.term,
                votedFor = request.candidateId
            )
        }
        KRaftMessageResponse.VoteResponse(currentState.currentTerm, true)
    } else if (request.term > currentState.currentTerm && !requesterIsAtLeastUpToDate) {
        updateNodeState {
            it.copy(
                currentTerm = request.term,
                votedFor = null
            )
        }
        KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.CandidateMissingEntries(lastLogIndex)
        )
    } else if (request.term < currentState.currentTerm) {
        KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.TermTooOld(currentState.currentTerm)
        )
    } else if (currentState.votedFor != null && currentState.votedFor != request.candidateId) {
        KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.AlreadyVoted
        )
    } else if (!requesterIsAtLeastUpToDate) {
        KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.CandidateMissingEntries(lastLogIndex)
        )
    } else {
        // Same term, with no vote or a vote for this same candidate, and an up-to-date log. The
        // vote is recorded and the heartbeat time refreshed.
        updateNodeState {
            it.copy(
                votedFor = request.candidateId,
                lastHeartbeatReceivedAt = clock.now()
            )
        }
        KRaftMessageResponse.VoteResponse(currentState.currentTerm, true)
    }
}

/**
 * This check compares only last log indexes, not terms, before stepping down to follower and
 * re-evaluating the request there. Requests for the same term are refused as AlreadyVoted.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleVoteRequestAsCandidate(
    from: KRaftNodeId,
    request: KRaftMessage.VoteRequest
): KRaftMessageResponse.VoteResponse {
    return if (request.term > currentState.currentTerm && request.lastLogIndex >= logAndSnapshot.lastIndexOrZero) {
        updateNodeState {
            it.copy(role = KRaftRole.FOLLOWER)
        }
        handleVoteRequestAsFollower(from, request)
    } else if (request.term < currentState.currentTerm) {
        KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.TermTooOld(currentState.currentTerm)
        )
    } else {
        KRaftMessageResponse.VoteResponse(currentState.currentTerm, false, VoteRequestError.AlreadyVoted)
    }
}

/**
 * A higher term always demotes the leader with no known leader. Only a candidate whose last index
 * is not behind ours goes on to the follower vote logic.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleVoteRequestAsLeader(
    from: KRaftNodeId,
    request: KRaftMessage.VoteRequest
): KRaftMessageResponse.VoteResponse {
    if (request.term > currentState.currentTerm && request.lastLogIndex >= logAndSnapshot.lastIndexOrZero) {
        demoteToFollower(null)
        return handleVoteRequestAsFollower(from, request)
    } else if (request.term > currentState.currentTerm && request.lastLogIndex < logAndSnapshot.lastIndexOrZero) {
        // The leader steps down because of the higher term but refuses the vote. Whether the term
        // is adopted depends on demoteToFollower.
        demoteToFollower(null)
        return KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.CandidateMissingEntries(
                logAndSnapshot.lastIndexOrZero
            )
        )
    } else if (request.term < currentState.currentTerm) {
        return KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.TermTooOld(currentState.currentTerm)
        )
    } else {
        return KRaftMessageResponse.VoteResponse(
            currentState.currentTerm,
            false,
            VoteRequestError.TermTooOld(currentState.currentTerm)
        )
    }
}

/**
 * Dispatches an install snapshot request on the current role.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleInstallSnapshotRequets(
    from: KRaftNodeId,
    request: KRaftMessage.InstallSnapshot<SnapshotType>
): KRaftMessageResponse.InstallSnapshotResponse {
    return when (currentState.role) {
        KRaftRole.FOLLOWER -> handleInstallSnapshotRequestAsFollower(from, request)
        KRaftRole.CANDIDATE -> handleInstallSnapshotRequestAsCandidate(from, request)
        KRaftRole.LEADER -> handleInstallSnapshotRequestAsLeader(from, request)
    }
}

/**
 * Nests appendMutex and stateMachineUpdateMutex, so no append or entry application runs while the
 * snapshot replaces the log and the state machine content. It accepts every request and does not
 * compare terms.
 */
suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleInstallSnapshotRequestAsFollower(
    from: KRaftNodeId,
    request: KRaftMessage.InstallSnapshot<SnapshotType>
): KRaftMessageResponse.InstallSnapshotResponse {
    appendMutex.withLock {
        stateMachineUpdateMutex.withLock {
            logAndSnapshot.updateSnapshot(request.snapshot)
            // lastAppliedIndex jumps to the snapshot's last included index because the loaded
            // snapshot already holds every entry up to there.
            updateNodeState {
                it.copy(
                    currentLeader = request.snapshot.snapshotInformation.leaderId,
                    lastAppliedIndex = request.snapshot.snapshotInformation.lastIncludedIndex,
                )
            }
            stateMachine.loadFromSnapshot(request.snapshot.snapshotContent)
        }
    }
    return KRaftMessageResponse.InstallSnapshotResponse(
        true,
        currentState.currentTerm
    )
}

suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleInstallSnapshotRequestAsCandidate(
    from: KRaftNodeId,
    request: KRaftMessage.InstallSnapshot<SnapshotType>
): KRaftMessageResponse.InstallSnapshotResponse {
    throw NotImplementedError()
}

suspend fun <LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.handleInstallSnapshotRequestAsLeader(
    from: KRaftNodeId,
    request: KRaftMessage.InstallSnapshot<SnapshotType>
): KRaftMessageResponse.InstallSnapshotResponse {
    throw NotImplementedError()
}
