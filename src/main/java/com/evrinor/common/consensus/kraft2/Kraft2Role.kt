/*
 * Serializable enumeration of the three roles a server can hold.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
enum class Kraft2Role {
    FOLLOWER,
    CANDIDATE,
    LEADER,

}
