/*
 * Subscription offer built from a product variant, holding its name and variant id.
 */
package com.evrinor.payments.lemon_squeezy

import com.evrinor.payments.SubscriptionOffer

data class LemonSqueezySubscriptionOffer(
    val name: String,
    val variantId: String,
): SubscriptionOffer
