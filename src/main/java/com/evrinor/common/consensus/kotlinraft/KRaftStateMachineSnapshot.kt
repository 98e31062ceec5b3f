package com.evrinor.common.consensus.kotlinraft

/**
 * Marker for the state machine's content kept in a snapshot; the caller's type also needs a
 * serializer.
 */
interface KRaftStateMachineSnapshot
