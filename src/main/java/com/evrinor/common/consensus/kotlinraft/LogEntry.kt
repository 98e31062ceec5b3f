/*
 * Serializable log record of term, index and optional payload, with helpers that read the index or
 * term and give 0 for a null entry.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.Serializable

@Serializable
data class LogEntry<LogEntryType: KRaftLogEntry>(
    val term: ULong,
    val index: ULong,
    val entry: LogEntryType?
)

fun LogEntry<*>?.indexOrZero(): LogIndex = this?.index ?: 0UL

fun LogEntry<*>?.termOrZero(): Term = this?.term ?: 0UL
