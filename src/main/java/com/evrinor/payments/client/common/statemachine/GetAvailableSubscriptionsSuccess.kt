/*
 * A serializable PaymentAction holding a list of SubscriptionOffer values; equality compares the
 * lists element by element.
 */
package com.evrinor.payments.client.common.statemachine

import com.evrinor.payments.SubscriptionOffer
import kotlinx.serialization.Serializable

@Serializable
data class GetAvailableSubscriptionsSuccess(val offers: List<SubscriptionOffer>) : PaymentAction()
