/*
 * Describes why an append to the consensus log failed, as one of three serializable cases.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.Serializable

@Serializable
sealed class AppendFailedError {
    @Serializable
    data class GeneralError(val errorDescription: String): AppendFailedError()
    @Serializable
    data class NotALeader(val leaderId: KRaftNodeId?): AppendFailedError()
    @Serializable
    data class CouldntReplicateToMajority(val replicationCount: ULong): AppendFailedError()
}
