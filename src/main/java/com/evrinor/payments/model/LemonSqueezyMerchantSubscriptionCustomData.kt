/*
 * Serializable Lemon Squeezy variant of the sealed custom-data interface, holding a nullable
 * priceId, two URL strings and a defaulted note.
 */
package com.evrinor.payments.model

import kotlinx.serialization.Serializable

@Serializable
public data class LemonSqueezyMerchantSubscriptionCustomData(
    val priceId: String?,
    val manageSubscriptionUrl: String,
    val updateSubscriptionUrl: String,
    val note: String = ""
) : MerchantSubscriptionCustomData
