/*
 * Holds a callback that forwards an Action; by default it does nothing.
 */
package com.evrinor.common.client.compose

import com.evrinor.common.statemachine.Action

data class StateMachineCommunicator(
    val stateMachineCommunicator: (Action) -> Unit = {},
)
