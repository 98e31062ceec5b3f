package com.evrinor.common.consensus.kotlinraft

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/*
 * What the kotlinraft example and tests run on: a counter as the state machine, a communicator
 * that delivers messages between nodes of one JVM, and a storage that keeps the persisted forms
 * in memory.
 */

@Serializable
data class AddToCounter(val amount: Long) : KRaftLogEntry

@Serializable
data class CounterSnapshot(val value: Long) : KRaftStateMachineSnapshot

class CounterStateMachine : KRaftStateMachine<AddToCounter, CounterSnapshot> {
    @Volatile
    var value = 0L

    @Volatile
    var snapshotsLoaded = 0

    override suspend fun processUpdate(update: AddToCounter) {
        value += update.amount
    }

    override suspend fun loadFromSnapshot(snapshot: CounterSnapshot) {
        value = snapshot.value
        snapshotsLoaded++
    }

    override suspend fun saveToSnapshot() = CounterSnapshot(value)
}

typealias CounterNode = KRaftNodeImpl<AddToCounter, CounterSnapshot, CounterStateMachine>

/**
 * A node in cutOff neither sends nor receives; an exception in the receiver comes back as
 * CouldntDeliverMessage, as a transport would report a failed request.
 */
class InMemoryKRaftCommunicator : KRaftCommunicator {
    val nodes = ConcurrentHashMap<KRaftNodeId, KRaftNode<*, *, *>>()
    val cutOff: MutableSet<KRaftNodeId> = ConcurrentHashMap.newKeySet()

    override suspend fun send(from: KRaftNodeId, to: KRaftNodeId, message: KRaftMessage): KRaftMessageResponse? {
        val node = nodes[to]
        if (node == null || from in cutOff || to in cutOff) {
            return KRaftMessageResponse.CouldntDeliverMessage("${to.name} unreachable")
        }
        // The receiver finishes a request even when the sender stops waiting, as a server would.
        return withContext(NonCancellable) {
            try {
                node.receiveMessage(from, message)
            } catch (throwable: Throwable) {
                KRaftMessageResponse.CouldntDeliverMessage(throwable.toString())
            }
        }
    }
}

/**
 * Keeps each persisted form as JSON text, as a file would hold it.
 */
class InMemoryKRaftStableStorage : KRaftStableStorage<AddToCounter, CounterSnapshot> {
    private val logSerializer = PersistableLog.serializer(AddToCounter.serializer())
    private val snapshotSerializer = Snapshot.serializer(CounterSnapshot.serializer())

    @Volatile
    private var log: String? = null

    @Volatile
    private var state: String? = null

    @Volatile
    private var snapshot: String? = null

    override fun persistLog(log: PersistableLog<AddToCounter>) {
        this.log = Json.encodeToString(logSerializer, log)
    }

    override fun loadLog() = log?.let { Json.decodeFromString(logSerializer, it) }

    override fun persistState(state: PersistableNodeState) {
        this.state = Json.encodeToString(PersistableNodeState.serializer(), state)
    }

    override fun loadState() = state?.let { Json.decodeFromString(PersistableNodeState.serializer(), it) }

    override fun persistSnapshot(snapshot: Snapshot<CounterSnapshot>) {
        this.snapshot = Json.encodeToString(snapshotSerializer, snapshot)
    }

    override fun loadSnapshot() = snapshot?.let { Json.decodeFromString(snapshotSerializer, it) }
}

fun counterNode(
    id: KRaftNodeId,
    members: List<KRaftNodeId>,
    communicator: InMemoryKRaftCommunicator,
    storage: InMemoryKRaftStableStorage = InMemoryKRaftStableStorage(),
    clock: Clock = Clock.System,
): CounterNode = KRaftNodeImpl(id, "counter", members, CounterStateMachine(), communicator, storage, clock)
    .also { communicator.nodes[id] = it }

/**
 * A clock that stands still: a node on it never reaches its election timeout.
 */
val frozenClock = object : Clock {
    private val instant = Clock.System.now()
    override fun now() = instant
}

suspend fun awaitTrue(condition: () -> Boolean) = withTimeout(5_000) {
    while (!condition()) delay(10)
}

/**
 * The node that leads in the highest term among the given ones.
 */
suspend fun awaitLeader(nodes: List<CounterNode>): CounterNode = withTimeout(5_000) {
    var leader: CounterNode? = null
    while (leader == null) {
        delay(10)
        leader = nodes.filter { it.nodeStatus().role == KRaftRole.LEADER }.maxByOrNull { it.nodeStatus().currentTerm }
    }
    leader
}
