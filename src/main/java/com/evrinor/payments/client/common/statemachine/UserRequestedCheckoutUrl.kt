/*
 * Asks for a checkout url for selectedOffer, whose variantId is passed to
 * billingManager.redirectToCheckout.
 */
package com.evrinor.payments.client.common.statemachine

import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionRequest
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedCheckoutUrl(
    val selectedOffer: LemonSqueezySubscriptionRequest
): PaymentAction()
