/*
 * Feeds one counter node VoteRequest and AppendEntries messages from nodes 2 and 3, and checks its
 * persistence across a restart, its report of a conflicting entry and its vote rule. vote and
 * append wrap receiveMessage and cast the reply to the response type each message gets. Every
 * started node goes into nodes, so stopNodes stops it.
 */
package com.evrinor.common.consensus.kotlinraft

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * One node on a frozen clock, so it never campaigns; the test plays its peers through
 * receiveMessage.
 */
@Timeout(10)
class KRaftNodeTest {
    init {
        selectedEnvironment = DeploymentEnvironment.TEST
    }

    private val one = KRaftNodeId(1u)
    private val two = KRaftNodeId(2u)
    private val three = KRaftNodeId(3u)
    private val communicator = InMemoryKRaftCommunicator()
    private val nodes = mutableListOf<CounterNode>()

    /**
     * Passing the same storage again restarts the node from what it persisted.
     */
    private suspend fun startNode(storage: InMemoryKRaftStableStorage = InMemoryKRaftStableStorage()) =
        counterNode(one, listOf(one, two, three), communicator, storage, frozenClock).also {
            nodes += it
            it.start()
        }

    private suspend fun CounterNode.vote(term: ULong, candidate: KRaftNodeId, lastLogIndex: ULong, lastLogTerm: ULong) =
        receiveMessage(candidate, KRaftMessage.VoteRequest("counter", term, candidate, lastLogIndex, lastLogTerm))
            as KRaftMessageResponse.VoteResponse

    private suspend fun CounterNode.append(
        term: ULong, leader: KRaftNodeId, prevLogIndex: ULong, prevLogTerm: ULong,
        entries: List<LogEntry<AddToCounter>>, leadersCommitIndex: ULong
    ) = receiveMessage(
        leader,
        KRaftMessage.AppendEntries("counter", term, leader, prevLogIndex, prevLogTerm, entries, leadersCommitIndex)
    ) as KRaftMessageResponse.AppendEntriesResponse

    /**
     * Takes index before term, while LogEntry takes term first.
     */
    private fun entry(index: ULong, term: ULong, amount: Long) = LogEntry(term, index, AddToCounter(amount))

    @AfterTest
    fun stopNodes() = runBlocking { nodes.forEach { it.stop() } }

    @Test
    fun `a node restarted from its stable storage keeps its term, vote and log`() = runBlocking {
        val storage = InMemoryKRaftStableStorage()
        val node = startNode(storage)
        assertTrue(node.vote(3u, two, 0u, 0u).granted)
        val entries = listOf(entry(1u, 3u, 5), entry(2u, 3u, 7), entry(3u, 3u, 30))
        // Commit index 2 applies entries 1 and 2, 5 + 7 = 12; entry 3 is kept but not applied.
        assertTrue(node.append(3u, two, 0u, 0u, entries, leadersCommitIndex = 2u).success)
        assertEquals(12L, node.stateMachine.value)
        node.persistSnapshotAndStateToStorage()
        // The snapshot holds 12; this vote, in term 4 for node 3, comes after it and is still
        // restored from the persisted state.
        assertTrue(node.vote(4u, three, 3u, 3u).granted)
        node.stop()

        val restarted = startNode(storage)
        assertEquals(12L, restarted.stateMachine.value)
        assertEquals(4uL, restarted.nodeStatus().currentTerm)
        assertEquals(three, restarted.nodeStatus().votedFor)
        // Node 3 already has the vote of term 4, so node 2 is refused.
        assertEquals(VoteRequestError.AlreadyVoted, restarted.vote(4u, two, 3u, 3u).error)

        // A follower reads only after the leader's next append; entry 3 is still in its log.
        val read = restarted.queryStateMachineIfSafe { value }
        assertFalse(read.isCompleted)
        assertTrue(restarted.append(4u, three, 3u, 3u, emptyList(), leadersCommitIndex = 3u).success)
        // Commit index 3 applies entry 3: 12 + 30 = 42.
        assertEquals(42L, read.await())
    }

    @Test
    fun `a follower whose entry conflicts in term names the first index of that term`() = runBlocking {
        val node = startNode()
        assertTrue(node.append(1u, two, 0u, 0u, listOf(entry(1u, 1u, 1)), 0u).success)
        assertTrue(node.append(2u, three, 1u, 1u, listOf(entry(2u, 2u, 10), entry(3u, 2u, 100)), 0u).success)

        // The node holds term 2 at index 3, not term 3, and the first index of term 2 in its log
        // is 2.
        val reply = node.append(3u, two, 3u, 3u, listOf(entry(4u, 3u, 1000)), 0u)
        assertFalse(reply.success)
        assertEquals(AppendEntriesError.ConflictingEntries(2u), reply.error)
    }

    @Test
    fun `a vote in the current term goes only to a candidate whose log is at least as up to date`() = runBlocking {
        val node = startNode()
        assertTrue(node.append(1u, two, 0u, 0u, listOf(entry(1u, 1u, 1)), 0u).success)
        assertTrue(node.append(2u, two, 1u, 1u, listOf(entry(2u, 2u, 10)), 0u).success)

        // Node 2's last term 1 is older than the node's last term 2, so its longer log, up to
        // index 5, is refused.
        assertFalse(node.vote(3u, two, 5u, 1u).granted)
        // Same term now: a longer log whose last term is older is still behind.
        assertFalse(node.vote(3u, three, 5u, 1u).granted)
        // Equal last term and index, and no vote given yet in term 3, so the vote is granted.
        assertTrue(node.vote(3u, three, 2u, 2u).granted)
    }
}
