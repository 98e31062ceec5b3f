/*
 * Serializable lifecycle status of a state machine: initialized or running.
 */
package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
enum class StateMachineStatus {
    INITIALIZED,
    RUNNING
}
