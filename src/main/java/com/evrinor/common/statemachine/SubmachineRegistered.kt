/*
 * Serializable action whose only payload is a submachine identifier string.
 */
package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class SubmachineRegistered(val submachineIdentifier: String) : Action()
