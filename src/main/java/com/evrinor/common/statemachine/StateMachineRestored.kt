/*
 * Internal serializable action marking that the state machine was restored, with a reason.
 */
package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
internal data class StateMachineRestored(val reason : String) : Action()
