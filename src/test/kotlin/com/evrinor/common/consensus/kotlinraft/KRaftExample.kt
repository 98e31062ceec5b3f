/*
 * Builds three counter nodes by hand and waits for a leader. It appends 5, 7 and 30 on that
 * leader, waits until every node has applied as far as the leader has, prints each counter (42 on
 * all of them) and stops the nodes.
 */
package com.evrinor.common.consensus.kotlinraft

import com.evrinor.utils.logging.LogLevel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Three counter nodes in one JVM elect a leader and replicate three additions.
 */
fun main() = runBlocking {
    KRaftNodeImpl.logger.setLogLevel(LogLevel.WARN)
    val communicator = InMemoryKRaftCommunicator()
    val members = listOf(KRaftNodeId(1u), KRaftNodeId(2u), KRaftNodeId(3u))
    val nodes = members.map { id ->
        KRaftNodeImpl(id, "counter", members, CounterStateMachine(), communicator, InMemoryKRaftStableStorage())
    }
    // Every node is registered before any starts, so the first election's requests reach their
    // peers.
    nodes.forEach { communicator.nodes[it.nodeId] = it }
    nodes.forEach { it.start() }

    withTimeout(10_000) {
        while (nodes.none { it.nodeStatus().role == KRaftRole.LEADER }) delay(20)
    }
    val leader = nodes.first { it.nodeStatus().role == KRaftRole.LEADER }
    println("Leader: ${leader.nodeId.name} (term ${leader.nodeStatus().currentTerm})")

    for (amount in listOf(5L, 7L, 30L)) {
        println("Append +$amount: ${leader.appendToConsensusLog(AddToCounter(amount))}")
    }
    // The leader's applied index after the three appends is the mark every node must reach.
    val lastApplied = leader.nodeStatus().lastAppliedIndex
    withTimeout(10_000) {
        while (nodes.any { it.nodeStatus().lastAppliedIndex < lastApplied }) delay(20)
    }
    nodes.forEach { println("${it.nodeId.name}: counter = ${it.stateMachine.value}") }
    nodes.forEach { it.stop() }
}
