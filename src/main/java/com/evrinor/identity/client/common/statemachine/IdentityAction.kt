/*
 * Declares the sealed, serializable base type for identity actions, extending Action.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.Action
import kotlinx.serialization.Serializable

/**
 * Being sealed, subclasses must share this module and package.
 */
@Serializable
sealed class IdentityAction : Action()
