/*
 * Serializable log record pairing an entry payload with its term, tagged KLE.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KLE")
data class Kraft2LogEntry(
    val term: TermId,
    val entry: Kraft2AbstractLogEntry
)
