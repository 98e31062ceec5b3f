/*
 * Sealed, serializable root for payment actions, so kotlinx.serialization handles its subclasses
 * polymorphically.
 */
package com.evrinor.payments.client.common.statemachine

import com.evrinor.common.statemachine.Action
import kotlinx.serialization.Serializable

@Serializable
sealed class PaymentAction : Action()
