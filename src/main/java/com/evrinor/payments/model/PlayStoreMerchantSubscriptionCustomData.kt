/*
 * Serializable Play Store subscription data: an SKU plus an optional purchase token.
 */
package com.evrinor.payments.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayStoreMerchantSubscriptionCustomData(
    val sku: String,
    val purchaseToken: String? = null
): MerchantSubscriptionCustomData
