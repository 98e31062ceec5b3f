/*
 * Holds the payments sub-machine's state: running subscriptions, offers and a pending redirect
 * url. Every field is @Transient, so serialization stores none of them and decoding gives nulls.
 */
package com.evrinor.payments.client.common.statemachine

import com.evrinor.common.statemachine.State
import com.evrinor.payments.RunningSubscription
import com.evrinor.payments.SubscriptionOffer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class PaymentState(
    @Transient
    val runningSubscriptions: List<RunningSubscription>? = null,
    @Transient
    val subscriptionOffers: List<SubscriptionOffer>? = null,
    @Transient
    val redirectUrl: String? = null
): State
