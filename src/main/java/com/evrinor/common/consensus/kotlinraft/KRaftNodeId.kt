/*
 * Serializable node identity whose name defaults to KRaftNode- plus the numeric id.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.Serializable

@Serializable
data class KRaftNodeId(
    val id: UInt,
    val name: String = "KRaftNode-${id}"
)
