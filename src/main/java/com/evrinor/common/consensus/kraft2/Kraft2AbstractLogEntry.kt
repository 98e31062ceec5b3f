/*
 * Serializable sealed root of log entry kinds, whose subtypes must share this package and module.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
sealed interface Kraft2AbstractLogEntry
