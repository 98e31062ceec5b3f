package com.evrinor.common.consensus.kotlinraft

/**
 * Marker for the commands a caller replicates through the log; the caller's type also needs a
 * serializer.
 */
interface KRaftLogEntry
