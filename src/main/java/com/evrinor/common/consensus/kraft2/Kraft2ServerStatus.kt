package com.evrinor.common.consensus.kraft2

/**
 * Coarse status returned by unreliableServerState.
 */
enum class Kraft2ServerStatus {
    RUNNING,
    STOPPED,
    OUT_OF_CONSENSUS
}
