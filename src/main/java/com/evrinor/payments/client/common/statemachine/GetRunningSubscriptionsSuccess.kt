/*
 * Serializable payment action carrying a list of RunningSubscription values as its payload.
 */
package com.evrinor.payments.client.common.statemachine

import com.evrinor.payments.RunningSubscription
import kotlinx.serialization.Serializable

@Serializable
data class GetRunningSubscriptionsSuccess(val subscriptions: List<RunningSubscription>) : PaymentAction() {
}
