package com.evrinor.payments.model

import kotlinx.serialization.Serializable

/**
 * Data related to Apple app store
 * @param price Price as declared in Apple app store
 * @param currency Currency as declared in Apple app store
 */
@Serializable
data class AppStoreMerchantSubscriptionCustomData(
    val price: Long,
    val currency: String
) : MerchantSubscriptionCustomData
