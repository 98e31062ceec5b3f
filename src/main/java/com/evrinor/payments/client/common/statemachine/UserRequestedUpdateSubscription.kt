/*
 * Declares a serializable payment action that carries a required url string.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedUpdateSubscription(val url: String) : PaymentAction()
