/*
 * Declares a serializable payment action that carries an optional failure reason, which defaults
 * to null.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedSubscriptionFailure(val failureReason: String? = null) : PaymentAction()
