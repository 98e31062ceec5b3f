package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.Serializable

/**
 * votedFor may be null.
 */
@Serializable
data class PersistableNodeState(
    val currentTerm: ULong,
    val votedFor: KRaftNodeId?
) {


}
