/*
 * Serializable client settings; absent fields default to development features off, no experimental
 * block, and a sync check interval of 60.
 */
package com.evrinor.memento.common.usecase.user

import kotlinx.serialization.Serializable

@Serializable
data class ClientConfiguration(
    val enableDevelopmentFeatures: Boolean = false,
    val developmentAndExperimentalFeatures: DevelopmentAndExperimentalFeatures? = null,
    val syncCheckInterval: UInt = 60u,
)
