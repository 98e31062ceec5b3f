/*
 * Holds a consensus server's in-memory state: commit and applied log positions, per-peer index
 * maps, known leader, role and heartbeat deadlines, starting at zero, empty or follower.
 */
package com.evrinor.common.consensus.kraft2

import com.evrinor.utils.threads.Barrier
import kotlinx.datetime.Instant

/**
 * Both heartbeat deadlines default to DISTANT_PAST, so they already lie before any current time.
 */
data class Kraft2ServerVolatileState(
    var commitIndex: LogIndex = LogIndex(0u),
    var lastApplied: LogIndex = LogIndex(0u),

    val nextIndexMap: MutableMap<KRaft2ServerId, LogIndex> = mutableMapOf(),
    val matchIndexMap: MutableMap<KRaft2ServerId, LogIndex> = mutableMapOf(),

    var leaderId: KRaft2ServerId? = null,

    var started: Boolean = false,

    var role: Kraft2Role = Kraft2Role.FOLLOWER,
    var heartbeatTimeout: Instant = Instant.DISTANT_PAST,
    var sendHeartbeatTimeout: Instant = Instant.DISTANT_PAST,
    var heartbeatBarrier: Barrier = Barrier()

)
