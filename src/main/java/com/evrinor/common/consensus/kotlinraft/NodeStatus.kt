package com.evrinor.common.consensus.kotlinraft

/**
 * A node's view of the consensus at one moment.
 */
data class NodeStatus(
    val nodeId: KRaftNodeId,
    val role: KRaftRole,
    val currentTerm: Term,
    val votedFor: KRaftNodeId?,
    val leader: KRaftNodeId?,
    val commitIndex: LogIndex,
    val lastAppliedIndex: LogIndex
)
