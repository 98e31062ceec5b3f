/*
 * An immutable, serializable set of consensus-server timing and snapshot thresholds, where any
 * omitted field takes its default.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the serial name KSCFG instead of the class name, so renaming the class keeps
 * stored or sent data readable.
 */
@Serializable
@SerialName("KSCFG")
data class Kraft2ServerConfiguration(
    val timeoutMinMilliseconds: UInt = 500u,
    val timeoutMaxMilliseconds: UInt = 2000u,
    val leaderHeartBeatInterval: UInt = 100u,
    val electionTimeout: UInt = 100u,
    val minLogSizeBeforeSnapshot: UInt = 100u
)
