/*
 * Marker type bounding the state that state machines and snapshots carry.
 */
package com.evrinor.common.consensus.kraft2

interface KRaft2StateMachineState
