package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.Serializable

/**
 * Constructor is private, yet ExposedCopyVisibility keeps the generated copy() public; votedFor
 * may be null.
 */
@Serializable
@ExposedCopyVisibility
data class PersistableNodeState private constructor(
    val currentTerm: ULong,
    val votedFor: KRaftNodeId?
) {


}
