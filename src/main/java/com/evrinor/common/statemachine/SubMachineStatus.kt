/*
 * Serializable lifecycle states of a sub-machine: created, running or removed.
 */
package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
enum class SubMachineStatus {
    CREATED,
    RUNNING,
    REMOVED
}
