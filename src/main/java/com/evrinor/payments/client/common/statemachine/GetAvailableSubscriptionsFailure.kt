/*
 * A serializable PaymentAction whose only payload is a free-text failure reason string.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class GetAvailableSubscriptionsFailure(val failureReason: String) : PaymentAction()
