package com.evrinor.common.consensus.kotlinraft

import com.evrinor.utils.logging.LogLevel
import com.evrinor.utils.logging.LoggerFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * One Raft node. The message and role handlers are extensions (KRaftNodeMessageHandlers.kt,
 * KRaftNodeRoleHandlersKt.kt, KRaftUtilKt.kt); this class holds the state they share, hands them
 * the messages and runs the timer: every heartbeatInterval a leader sends a heartbeat round, and
 * any other node becomes a candidate once its election timeout has passed since the last
 * heartbeat. Node ids start at 1 (the log lines are indented by id).
 */
@Deprecated("Replaced by kraft2")
class KRaftNodeImpl<LogEntryType : KRaftLogEntry, SnapshotType : KRaftStateMachineSnapshot, StateMachineType : KRaftStateMachine<LogEntryType, SnapshotType>>(
    val nodeId: KRaftNodeId,
    val consensusName: String,
    membership: List<KRaftNodeId>,
    val stateMachine: StateMachineType,
    val sender: KRaftCommunicator,
    val kRaftStableStorage: KRaftStableStorage<LogEntryType, SnapshotType>,
    val clock: Clock = Clock.System,
) : KRaftNode<LogEntryType, SnapshotType, StateMachineType> {
    companion object {
        val logger = LoggerFactory.createLogger("KRaftNode", LogLevel.INFO)

        /**
         * Logs every request and response at INFO.
         */
        var debugMessages = false
        val heartbeatInterval: Duration = 50.milliseconds
    }

    /**
     * Only currentTerm and votedFor are persisted (updateNodeState); the rest is rebuilt.
     */
    @Serializable
    data class NodeState(
        val role: KRaftRole,
        val currentTerm: Term,
        val votedFor: KRaftNodeId?,
        val currentLeader: KRaftNodeId?,
        val lastHeartbeatReceivedAt: Instant,
        val electionTimeoutDuration: Duration,
        val currentMembership: List<KRaftNodeId>,
        val nextIndex: Map<KRaftNodeId, LogIndex>,
        val matchIndex: Map<KRaftNodeId, LogIndex>,
        val commitIndex: LogIndex,
        val lastAppliedIndex: LogIndex,
    )

    val currentStateAtomic: AtomicRef<NodeState> = atomic(
        NodeState(
            KRaftRole.FOLLOWER, 0UL, null, null, clock.now(), randomElectionDuration(),
            membership, emptyMap(), emptyMap(), 0UL, 0UL
        )
    )
    val currentState: NodeState
        get() = currentStateAtomic.value

    val logAndSnapshot = KRaftLogWithSnapshot<LogEntryType, SnapshotType>()
    val nodeCoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName(nodeId.name) +
            CoroutineExceptionHandler { _, throwable -> logger.error("${nodeId.name} failed", throwable) }
    )
    val candidateJob: AtomicRef<Job?> = atomic(null)

    // Taken in this order: receiverMutex, appendMutex, stateMachineUpdateMutex.
    val receiverMutex = Mutex()
    val appendMutex = Mutex()
    val stateMachineUpdateMutex = Mutex()

    private val pendingQueries = Channel<suspend StateMachineType.() -> Unit>(Channel.UNLIMITED)

    override fun nodeStatus(): NodeStatus = currentState.let {
        NodeStatus(nodeId, it.role, it.currentTerm, it.votedFor, it.currentLeader, it.commitIndex, it.lastAppliedIndex)
    }

    /**
     * Restores term and vote, then the snapshot, then the log, and starts the timer. Term and vote
     * come first: a term change is persisted at once, with the vote held at that moment.
     */
    override suspend fun start(): Job {
        loadState()
        loadSnapshot()
        loadLog()
        return nodeCoroutineScope.launch {
            while (true) {
                delay(heartbeatInterval)
                val state = currentState
                if (state.role == KRaftRole.LEADER) {
                    beALeader().join()
                } else if (state.lastHeartbeatReceivedAt + state.electionTimeoutDuration < clock.now()) {
                    candidateJob.getAndSet(null)?.cancel()
                    candidateJob.value = becomeCandidate()
                }
            }
        }
    }

    override suspend fun stop() {
        nodeCoroutineScope.cancel()
    }

    /**
     * Compacts the applied entries into a snapshot and persists snapshot, state and the rest of
     * the log.
     */
    override suspend fun persistSnapshotAndStateToStorage() {
        receiverMutex.withLock {
            appendMutex.withLock {
                createAndStoreSnapshot()
                storeState()
                logAndSnapshot.exclusive { storeLog() }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun receiveMessage(from: KRaftNodeId, message: KRaftMessage): KRaftMessageResponse? =
        receiverMutex.withLock {
            when (message) {
                is KRaftMessage.AppendEntries<*> ->
                    handleAppendEntriesMessage(from, message as KRaftMessage.AppendEntries<LogEntryType>)
                is KRaftMessage.VoteRequest -> handleVoteRequest(from, message)
                is KRaftMessage.InstallSnapshot<*> ->
                    handleInstallSnapshotRequets(from, message as KRaftMessage.InstallSnapshot<SnapshotType>)
                is KRaftMessage.ForwardedAppendRequest<*> -> KRaftMessageResponse.ForwardedAppendResponse(
                    appendToConsensusLog(message.update as LogEntryType?).success
                )
            }
        }

    /**
     * Only the leader appends. The entry goes out in a heartbeat round; success means a majority
     * holds it, so it is committed and applied on this node.
     */
    override suspend fun appendToConsensusLog(update: LogEntryType?): AppendToConsensusLogResult {
        val term = currentState.currentTerm
        val index = appendMutex.withLock {
            if (currentState.role != KRaftRole.LEADER || currentState.currentTerm != term) {
                return AppendToConsensusLogResult(false, AppendFailedError.NotALeader(currentState.currentLeader))
            }
            logAndSnapshot.exclusive { log ->
                val entry = LogEntry(term, log.lastIndexOrZero + 1UL, update)
                log.addToLog(listOf(entry))
                storeLog()
                entry.index
            }
        }
        beALeader().join()
        val state = currentState
        return if (state.currentTerm == term && state.commitIndex >= index) {
            AppendToConsensusLogResult(true)
        } else {
            val replicationCount = state.matchIndex.values.count { it >= index } + 1
            AppendToConsensusLogResult(false, AppendFailedError.CouldntReplicateToMajority(replicationCount.toULong()))
        }
    }

    /**
     * The query waits until the state machine is known to be current: on the leader after a
     * heartbeat round that reached a majority, on a follower after an append from the leader.
     */
    override suspend fun <ReturnType> queryStateMachineIfSafe(safeToQueryBlock: suspend StateMachineType.() -> ReturnType): Deferred<ReturnType> {
        val result = CompletableDeferred<ReturnType>()
        pendingQueries.send { result.completeWith(runCatching { safeToQueryBlock() }) }
        return result
    }

    suspend fun executePendingQueries() {
        stateMachineUpdateMutex.withLock {
            while (true) {
                val query = pendingQueries.tryReceive().getOrNull() ?: break
                stateMachine.query()
            }
        }
    }

    /**
     * Membership changes only this node's view; the caller makes the same change on every member.
     */
    override suspend fun addServerToConsensus(newServer: KRaftNodeId) {
        updateNodeState { it.copy(currentMembership = (it.currentMembership + newServer).distinct()) }
    }

    override suspend fun removeServerFromConsensus(serverToRemove: KRaftNodeId) {
        updateNodeState { it.copy(currentMembership = it.currentMembership - serverToRemove) }
    }
}
