/*
 * Runs the role-specific work of a Raft node as extension functions on KRaftNodeImpl.
 * becomeCandidate raises the term and votes for itself. It then asks every other member for a vote
 * at once and checks the collected replies every 10 ms until it wins, steps down, times out or has
 * heard from every peer. beALeader sends one heartbeat per follower through sendHeartBeat and runs
 * pending queries once a majority has answered. sendHeartBeat holds appendMutex while it builds,
 * sends and handles one append or snapshot request, then moves the commit index forward and
 * applies committed entries. demoteToFollower steps a leader or candidate down, and every state
 * change goes through updateNodeState.
 */
package com.evrinor.common.consensus.kotlinraft

import com.evrinor.common.consensus.kotlinraft.KRaftNodeImpl.Companion.debugMessages
import com.evrinor.common.consensus.kotlinraft.KRaftNodeImpl.Companion.logger
import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.utils.logging.LogLevel
import kotlin.random.Random
import kotlin.random.nextUInt
import kotlin.time.measureTimedValue
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

suspend fun <LogEntryType : KRaftLogEntry,
        SnapshotType : KRaftStateMachineSnapshot,
        StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        /**
         * Returns the launched election job without waiting for it, so the caller decides whether
         * to join or cancel it.
         */
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.becomeCandidate(): Job = with(this) {
    val electionId = Random.nextUInt()
    logger.debug("${tabLogUsingId()} Becoming candidate EID: $electionId")

    // Each candidacy raises the term by one (term 4 becomes 5), records a vote for itself and
    // stamps a new start time with a fresh random timeout, so this election gets its own deadline.
    updateNodeState {
        it.copy(
            role = KRaftRole.CANDIDATE,
            currentTerm = it.currentTerm + 1UL,
            votedFor = nodeId,
            lastHeartbeatReceivedAt = clock.now(),
            electionTimeoutDuration = randomElectionDuration(),
        )
    }

    val ourElectionId = Random.nextUInt()

    // Read after the update so the deadline is measured from the start of this election, not from
    // a later state change.
    val thisElectionStartedAt = currentState.lastHeartbeatReceivedAt
    val thisElectionTimeoutDuration = currentState.electionTimeoutDuration
    val voteResponseCollector = mutableMapOf<KRaftNodeId, KRaftMessageResponse.VoteResponse>()

    // Kept so that the win is only recorded if nothing moved the term while votes were being
    // gathered.
    val ourTermContract = currentState.currentTerm


    val message = KRaftMessage.VoteRequest(
        consensusName = consensusName,
        term = currentState.currentTerm,
        candidateId = nodeId,

        /*
        If the logs have last entries with different terms, then
        the log with the later term is more up-to-date. If the logs
        end with the same term, then whichever log is longer is
        more up-to-date.
        */

        lastLogIndex = logAndSnapshot.lastIndexOrZero,
        lastLogTerm = logAndSnapshot.lastTermOrZero,
    )
    // The candidate leaves itself out of the requests; its own vote is added as the +1 when votes
    // are counted.
    val followerList = currentState.currentMembership.filter { it != nodeId }

    // Per-peer senders are children of this job, so the returned job completes only after the
    // polling loop has exited and every send has returned.
    val job = nodeCoroutineScope.launch {
        followerList.forEach {
            launch {
                val requestId = Random.nextUInt()
                if (debugMessages) {
                    logger.info("${tabLogUsingId()}VRQ[$ourElectionId][$requestId] ${nodeId.id} -> ${it.id} $message")
                }
                val response = sender.send(
                    from = nodeId,
                    to = it,
                    message = message,
                )

                if (debugMessages) {
                    logger.info("${tabLogUsingId()}VRQRESP[$ourElectionId][$requestId] $response")
                }

                // An undelivered request is not recorded, so that peer counts as silent. Any other
                // unexpected response type throws, which fails the child and cancels the whole
                // election job.
                when (response) {
                    is KRaftMessageResponse.CouldntDeliverMessage -> {
                        //We didn't count
                    }
                    is KRaftMessageResponse.VoteResponse -> {
                        voteResponseCollector[it] = response
                    }
                    else -> {
                        throw RuntimeException("Expected VoteResponse but received $response")
                    }
                }
            }
        }


        // Each pass works on a copy made by toMap, so the votes counted in one pass do not change
        // while the senders keep adding replies.
        while (true) {
            delay(10)
            val now = clock.now()
            val responses = voteResponseCollector.toMap()
            // With no replies yet, maxOfOrNull gives null and the fallback 0 keeps the comparison
            // below false.
            val maxTermInResponses = responses.values.maxOfOrNull { it.term } ?: 0UL
            // Any reply carrying a later term ends the candidacy, and the node adopts that term.
            // Example: our term 5 and a reply with term 7 make the node a follower at term 7.
            if (maxTermInResponses > currentState.currentTerm) {
                logger.info("Our term [${currentState.currentTerm}] is behind the last term of other members [${maxTermInResponses}]")
                updateNodeState {
                    it.copy(
                        role = KRaftRole.FOLLOWER,
                        currentTerm = responses.values.maxOf { it.term },
                    )
                }
                return@launch
            }
            // TermTooOld and CandidateMissingEntries end the election at once, while AlreadyVoted
            // and a null error only mean that reply is not a granted vote.
            for (vote in responses.values) {
                when (vote.error) {
                    is VoteRequestError.TermTooOld -> {
                        logger.info("Our term is too old, reverting to follower")
                        updateNodeState {
                            it.copy(
                                role = KRaftRole.FOLLOWER,
                                currentTerm = responses.values.maxOf { it.term }
                            )
                        }
                        return@launch
                    }
                    VoteRequestError.AlreadyVoted -> {
                        //Do nothing, other node already voted in this round
                    }
                    is VoteRequestError.CandidateMissingEntries -> {
                        logger.info("We are missing entries, reverting to follower")
                        updateNodeState {
                            it.copy(
                                role = KRaftRole.FOLLOWER,
                            )
                        }
                        return@launch
                    }
                    null -> {
                        //No error in this response, nothing to do
                    }
                }
            }


            // The +1 is the candidate's own vote. Example: with 5 members, 2 granted votes give 3,
            // which is more than 5/2 = 2, so the candidate wins; with 4 members, 1 granted vote
            // gives 2, which is not more than 2.
            val wonVotes = responses.values.count { it.granted } + 1

            if (wonVotes > currentState.currentMembership.size / 2) {
                logger.info("${tabLogUsingId()} Won the elections EID with $wonVotes votes: $electionId")
                updateNodeState {
                    // The term is checked inside the update, so a term change that arrived during
                    // the poll turns the win into a step-down instead.
                    if (it.currentTerm == ourTermContract) {
                        it.copy(
                            role = KRaftRole.LEADER,
                            currentLeader = nodeId,
                            nextIndex = it.currentMembership.filter { it != nodeId }.associateWith {
                                // Every follower's nextIndex starts just past the leader's last
                                // entry (last index 9 gives 10), or at 0 when the log is empty.
                                val lastLog = logAndSnapshot.lastEntryOrNull
                                if (lastLog == null) {
                                    0UL
                                } else {
                                    lastLog.index + 1UL
                                }
                            }
                        )
                    } else {
                        logger.warn("While we were registering the win, a term has changed")
                        logger.warn("So we need to revert to follower")
                        it.copy(
                            role = KRaftRole.FOLLOWER,
                        )
                    }
                }
                // Called whenever the vote count passed, whichever branch the update above took.
                appendToConsensusLog(update = null)
                return@launch
            }
            // The deadline is the election start plus its own timeout, both captured before the
            // loop began.
            if (thisElectionStartedAt.plus(thisElectionTimeoutDuration) < now) {
                logger.debug("${tabLogUsingId()} Timed out waiting on votes EID:$electionId")
                return@launch
            }
            // Only delivered replies sit in the map, so this ends a lost election early only when
            // every peer actually answered; otherwise the timeout ends it.
            if (voteResponseCollector.size == currentState.currentMembership.size - 1) {
                logger.debug("${tabLogUsingId()}All votes received, didn't win. EID:$electionId")
                return@launch
            }

        }


    }

    return job

}

suspend fun <LogEntryType : KRaftLogEntry,
        SnapshotType : KRaftStateMachineSnapshot,
        StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.beALeader(): Job = with(this) {

    logger.debug("${tabLogUsingId()} Leader duties")

    /**
     * We know we're leader. Heartbeat other nodes.
     */
    val followerList = currentState.currentMembership.filter { it != nodeId }
    // Captured once so that every heartbeat in this round carries the same term, even if the state
    // changes meanwhile.
    val currentTerm = currentState.currentTerm
    val momentOfHeartbeat = clock.now()
    // The leader stamps its own heartbeat time and draws a new timeout, the same fields
    // becomeCandidate uses for its election deadline.
    updateNodeState {
        it.copy(
            lastHeartbeatReceivedAt = momentOfHeartbeat,
            electionTimeoutDuration = randomElectionDuration()
        )
    }
    // Passing a fresh SupervisorJob makes it the parent of this round, so the round is not a child
    // of the scope's own job.
    return nodeCoroutineScope.launch(SupervisorJob()) {
        // The counter starts at 1 for the leader itself and is atomic because the senders update
        // it concurrently. Example: 5 members give a majority of 3, so 2 successful heartbeats are
        // enough.
        val majority = currentState.currentMembership.size / 2 + 1
        val reachedNodes = atomic(1u)
        val heartbeatId = Random.nextUInt()
        val senderJobs = followerList.associateWith { followerId ->
            launch(CoroutineName("$followerId HB job")) {
                logger.debug("${tabLogUsingId()}Starting sender for ${followerId.id}")
                val heartbeatSucceeded = sendHeartBeat(
                    heartbeatId,
                    followerId,
                    currentTerm,
                )
                if (heartbeatSucceeded) {
                    reachedNodes.update { it + 1u }
                }
            }
        }
        logger.debug("${tabLogUsingId()}Waiting on senderJobs: ${senderJobs.size}")

        // Waits for every sender, so the majority check below sees the final count.
        for ((follower, job) in senderJobs) {
            job.join()
            logger.debug("${tabLogUsingId()}${follower.id} HB done")
        }

        // Only successful append replies are counted; an installed snapshot does not count toward
        // this majority.
        if (reachedNodes.value >= majority.toUInt()) {
            logger.debug("${tabLogUsingId()}Majority reached ($reachedNodes/${currentState.currentMembership.size}), executing queries ")
            executePendingQueries()
        }
    }
}

suspend fun <LogEntryType : KRaftLogEntry,
        SnapshotType : KRaftStateMachineSnapshot,
        StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.sendHeartBeat(

    heartbeatId: UInt,
    followerId: KRaftNodeId,
    term: ULong
): Boolean = with(this) {

    // The measured time covers the locked exchange and also the commit processing that follows it.
    val result = measureTimedValue {
        // appendMutex is a single lock, so the concurrent senders from beALeader still prepare,
        // send and handle their requests one at a time.
        val heartbeatSucceeded = appendMutex.withLock {

            val currentCommittedIndex = currentState.commitIndex

            // Captured before sending, so a successful reply records this index and not anything
            // appended after the request was built.
            val lastEntry = logAndSnapshot.lastEntryOrNull
            val lastEntryLogIndex = lastEntry?.index ?: 0UL
            val currentSnapshot = logAndSnapshot.snapshotOrNull

            val requestId = Random.nextUInt()
            if (debugMessages) {
                logger.info("${tabLogUsingId()} HB[$requestId] start")
            }

            // Depending on the follower, this builds either an append (or heartbeat) request or a
            // snapshot install; the reply is matched by its type below.
            val heartBeatRequest = prepareAppendRequestOrInstallSnapshotRequest(
                appendOrHeartbeatId = heartbeatId,
                followerId = followerId,
                currentTerm = term,
                currentCommittedIndex = currentCommittedIndex,
            )

            if (debugMessages) {
                logger.info("${tabLogUsingId()}HBRQ[$heartbeatId][$requestId] ${nodeId.id} -> ${followerId.id} $heartBeatRequest")
            }
            val response = sender.send(
                from = nodeId,
                to = followerId,
                message = heartBeatRequest,
            )

            if (debugMessages) {
                logger.info("${tabLogUsingId()}HBRQR[$heartbeatId][$requestId] $response")
            }
            when (response) {
                is KRaftMessageResponse.CouldntDeliverMessage -> false
                is KRaftMessageResponse.AppendEntriesResponse -> {
                    // On success the follower is known to hold everything up to the captured last
                    // index. Example: last index 9 sets matchIndex to 9 and nextIndex to 10.
                    if (response.success) {
                        updateMatchMap(followerId, lastEntryLogIndex)
                        updateNextMap(followerId, lastEntryLogIndex + 1UL)
                        true
                    } else {
                        handleAppendEntryError(followerId, response)
                        false
                    }
                }

                is KRaftMessageResponse.InstallSnapshotResponse -> {
                    // A successful install moves the follower to the snapshot's last included
                    // index, but the heartbeat still returns false.
                    if (response.success) {
                        logger.debug("${tabLogUsingId()} Install snapshot success")
                        // The snapshot was captured before sending; a success reply with no
                        // snapshot held makes this throw.
                        currentSnapshot ?: throw RuntimeException("Unreachable")
                        updateMatchMap(
                            followerId,
                            currentSnapshot.snapshotInformation.lastIncludedIndex
                        )
                        updateNextMap(
                            followerId,
                            currentSnapshot.snapshotInformation.lastIncludedIndex + 1UL
                        )
                    }
                    false
                }
                else -> {
                    throw RuntimeException("Expected AppendEntriesResponse but received $response")
                }
            }
        }
        // Runs after the lock is released and after every heartbeat, whether or not it succeeded,
        // inside the log's exclusive section.
        logAndSnapshot.exclusive {
            updateCommittedIndex()
            processCommittedEntries(
                lastAppliedLogIndex = currentState.lastAppliedIndex,
                committedLogIndex = currentState.commitIndex
            )
        }
        heartbeatSucceeded
    }

    logger.debug("${tabLogUsingId()}Heartbeat took ${result.duration}")
    return result.value
}

fun <LogEntryType : KRaftLogEntry,
        SnapshotType : KRaftStateMachineSnapshot,
        StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        /**
         * The commit index becomes the highest index that a majority holds, the leader counting
         * with its own last index, once that entry is of the current term; older entries are
         * committed with it. Example: 5 members, matchIndex values 8, 7, 5 and 5 and leader at 9
         * give 7.
         */
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.updateCommittedIndex() = with(this) {

    val neededSize = currentState.currentMembership.size / 2 + 1
    // Sorted from the highest, the index at position neededSize - 1 is held by neededSize nodes.
    val heldIndexes = (currentState.matchIndex.values + logAndSnapshot.lastIndexOrZero).sortedDescending()
    // With fewer held indexes than a majority needs (for example 5 members but matchIndex for only
    // one follower, giving 2 values against 3 needed), the commit index stays unchanged.
    val majorityIndex = heldIndexes.getOrNull(neededSize - 1) ?: return@with
    val majorityEntry = logAndSnapshot.getEntryWithLogIndexOrNull(majorityIndex)

    // An entry missing from the log makes the term check fail, so the commit index then stays
    // where it is.
    if (majorityIndex > currentState.commitIndex && majorityEntry?.term == currentState.currentTerm) {
        //We are leader and this entry is on majority of machines
        updateNodeState {
            it.copy(
                commitIndex = majorityIndex,
            )
        }
    }
}

fun <LogEntryType : KRaftLogEntry,
        SnapshotType : KRaftStateMachineSnapshot,
        StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>
        KRaftNodeImpl<LogEntryType, SnapshotType, StateMachineType>.demoteToFollower(newLeaderId: KRaftNodeId?) = with(this) {
    val capturedState = currentState
    // Only a leader or candidate changes state here; a follower only gets a warning.
    if (capturedState.role== KRaftRole.LEADER || capturedState.role== KRaftRole.CANDIDATE) {
        logger.info("${tabLogUsingId()} Demoting to follower!")
        val scope = this@demoteToFollower.nodeCoroutineScope
        // Outside TEST, logging switches to DEBUG for two seconds in a background coroutine and
        // then to INFO, without delaying the demotion itself.
        if (selectedEnvironment!= DeploymentEnvironment.TEST) {
            scope.launch {
                logger.setLogLevel(LogLevel.DEBUG)
                delay(2000L)
                logger.setLogLevel(LogLevel.INFO)
            }
        }
        // The term is left unchanged, and currentLeader may be set to null when no new leader is
        // known.
        updateNodeState {
            it.copy(
                role = KRaftRole.FOLLOWER,
                currentLeader = newLeaderId
            )
        }
    } else {
        logger.warn("${tabLogUsingId()} Demoting attempt, but wasn't leader or candidate!")
    }
}
