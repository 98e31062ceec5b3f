/*
 * Pairs a success flag with an optional failure reason, which defaults to null.
 */
package com.evrinor.common.consensus.kotlinraft

data class AppendToConsensusLogResult(
    val success: Boolean,
    val error: AppendFailedError? = null
)
