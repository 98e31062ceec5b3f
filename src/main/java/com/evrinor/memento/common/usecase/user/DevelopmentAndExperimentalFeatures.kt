/*
 * Serializable holder of one experimental flag with no default, so decoded input must include it.
 */
package com.evrinor.memento.common.usecase.user

import kotlinx.serialization.Serializable

@Serializable
data class DevelopmentAndExperimentalFeatures(
    val enableSharedTokens: Boolean
)
