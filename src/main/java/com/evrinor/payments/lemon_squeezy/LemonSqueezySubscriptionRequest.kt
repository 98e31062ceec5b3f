/*
 * Serializable SubscriptionRequest that carries only the chosen variantId.
 */
package com.evrinor.payments.lemon_squeezy

import com.evrinor.payments.SubscriptionRequest

import kotlinx.serialization.Serializable

@Serializable
data class LemonSqueezySubscriptionRequest(
    val variantId: String
) : SubscriptionRequest
