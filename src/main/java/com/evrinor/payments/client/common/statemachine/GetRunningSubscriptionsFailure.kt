/*
 * Serializable payment action that carries a failure reason as text.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class GetRunningSubscriptionsFailure(val failureReason: String) : PaymentAction()
