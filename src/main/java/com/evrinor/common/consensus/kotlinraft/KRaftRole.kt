/*
 * The three roles a consensus node can take, encodable with kotlinx.serialization.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.Serializable

@Serializable
enum class KRaftRole {
    FOLLOWER,
    CANDIDATE,
    LEADER
}
