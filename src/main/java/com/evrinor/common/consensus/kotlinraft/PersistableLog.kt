/*
 * Wraps a mutable list of log entries so kotlinx.serialization can encode it.
 */
package com.evrinor.common.consensus.kotlinraft

import kotlinx.serialization.Serializable

/**
 * Without an argument, the log starts as an empty ArrayList.
 */
@Serializable
data class PersistableLog<LogEntryType : KRaftLogEntry>(
    val persistedLog : MutableList<LogEntry<LogEntryType>> = ArrayList()
) {
}
