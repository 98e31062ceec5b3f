/*
 * Runs clusters of counter nodes in one JVM and checks election, replication, catch-up by
 * snapshot, reads during a partition and commit by majority. startCluster registers each node with
 * the shared communicator before starting any of them. Tests cut a node off or reconnect it
 * through the communicator's cutOff set. Node 1 always uses the system clock, while followerClock
 * can freeze the rest.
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
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Timeout

@Timeout(10)
class KRaftClusterTest {
    init {
        // Outside TEST a demoted node turns its debug log on for two seconds.
        selectedEnvironment = DeploymentEnvironment.TEST
    }

    private val communicator = InMemoryKRaftCommunicator()
    private val nodes = mutableListOf<CounterNode>()

    private suspend fun startCluster(size: Int, followerClock: Clock = Clock.System) {
        val members = (1..size).map { KRaftNodeId(it.toUInt()) }
        members.forEach { nodes += counterNode(it, members, communicator, clock = if (it == members[0]) Clock.System else followerClock) }
        nodes.forEach { it.start() }
    }

    @AfterTest
    fun stopNodes() = runBlocking { nodes.forEach { it.stop() } }

    @Test
    fun `a leader is elected and a command appended on it is committed and applied on every node`() = runBlocking {
        startCluster(3)
        val leader = awaitLeader(nodes)
        // The leader is expected to have applied each entry by the time its append returns, so its
        // counter reads 5 + 7 = 12 at once; followers learn the commit later and are waited for.
        assertTrue(leader.appendToConsensusLog(AddToCounter(5)).success)
        assertTrue(leader.appendToConsensusLog(AddToCounter(7)).success)
        assertEquals(12L, leader.stateMachine.value)
        awaitTrue { nodes.all { it.stateMachine.value == 12L && it.nodeStatus().leader == leader.nodeId } }

        val follower = nodes.first { it != leader }
        // A follower refuses the append and names the leader it follows.
        assertEquals(
            AppendFailedError.NotALeader(leader.nodeId),
            follower.appendToConsensusLog(AddToCounter(1)).error
        )
    }

    @Test
    fun `a node that was cut off catches up through the snapshot of the compacted log`() = runBlocking {
        startCluster(3)
        val leader = awaitLeader(nodes)
        assertTrue(leader.appendToConsensusLog(AddToCounter(1)).success)
        val lagging = nodes.first { it != leader }
        awaitTrue { lagging.stateMachine.value == 1L }

        communicator.cutOff += lagging.nodeId
        // With one of three nodes cut off, the leader and the other follower still form a
        // majority, so both appends commit.
        assertTrue(leader.appendToConsensusLog(AddToCounter(10)).success)
        assertTrue(leader.appendToConsensusLog(AddToCounter(100)).success)
        val others = nodes - lagging
        awaitTrue { others.all { it.stateMachine.value == 111L } }
        // The test expects this to compact the log past the lagging node's position, so that node
        // can only catch up from a snapshot, which the snapshotsLoaded check confirms.
        others.forEach { it.persistSnapshotAndStateToStorage() }

        communicator.cutOff -= lagging.nodeId
        awaitTrue { lagging.stateMachine.value == 111L }
        assertTrue(lagging.stateMachine.snapshotsLoaded > 0)
        // The leader is looked up again, since leadership may have moved while the node rejoined.
        assertTrue(awaitLeader(others).appendToConsensusLog(AddToCounter(1000)).success)
        awaitTrue { nodes.all { it.stateMachine.value == 1111L } }
    }

    @Test
    fun `a cut-off leader answers no read and its uncommitted command is replaced when it rejoins`() = runBlocking {
        startCluster(3)
        val oldLeader = awaitLeader(nodes)
        assertTrue(oldLeader.appendToConsensusLog(AddToCounter(5)).success)

        communicator.cutOff += oldLeader.nodeId
        // Cut off, the old leader cannot confirm it still leads, so this read stays pending
        // instead of answering 5.
        val staleRead = oldLeader.queryStateMachineIfSafe { value }
        assertFalse(oldLeader.appendToConsensusLog(AddToCounter(1000)).success)
        val newLeader = awaitLeader(nodes - oldLeader)
        assertTrue(newLeader.appendToConsensusLog(AddToCounter(7)).success)
        // 5 + 7 = 12 on the new leader; the 1000 appended on the cut-off leader was never
        // committed.
        assertEquals(12L, withTimeout(5_000) { newLeader.queryStateMachineIfSafe { value }.await() })
        assertFalse(staleRead.isCompleted)

        communicator.cutOff -= oldLeader.nodeId
        // After rejoining, the pending read is answered with the committed value 12, not the 5 the
        // node held when it was asked.
        assertEquals(12L, withTimeout(5_000) { staleRead.await() })
        awaitTrue { nodes.all { it.stateMachine.value == 12L } }
    }

    @Test
    fun `an entry is committed once a majority holds it, whatever index each member has reached`() = runBlocking {
        // Only node 1 ever reaches an election timeout, so it stays the leader throughout.
        startCluster(5, followerClock = frozenClock)
        val leader = awaitLeader(nodes)
        assertEquals(nodes[0], leader)
        val (a, b, c, d) = nodes.drop(1)
        communicator.cutOff += listOf(c.nodeId, d.nodeId)
        // The leader, a and b make 3 of 5, so +1 commits.
        assertTrue(leader.appendToConsensusLog(AddToCounter(1)).success)
        communicator.cutOff += b.nodeId
        // Only the leader and a hold +10, 2 of 5, so the append fails, but the entry stays in
        // their logs.
        assertFalse(leader.appendToConsensusLog(AddToCounter(10)).success)
        communicator.cutOff += a.nodeId
        assertFalse(leader.appendToConsensusLog(AddToCounter(100)).success)

        // b gets both entries; a, b and the leader now hold the first of them.
        communicator.cutOff -= b.nodeId
        // With b back, three nodes hold +10, so it commits and 1 + 10 = 11; +100 is held only by
        // the leader and b.
        awaitTrue { leader.stateMachine.value == 11L && b.stateMachine.value == 11L }
        communicator.cutOff -= a.nodeId
        // Once a also holds +100, three of five nodes have it and the counters reach 111; c and d
        // stay cut off.
        awaitTrue { listOf(leader, a, b).all { it.stateMachine.value == 111L } }
    }
}
