/*
 * Declares a serializable payment action that carries a required message string.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedSubscriptionSuccess(val message: String) : PaymentAction()
