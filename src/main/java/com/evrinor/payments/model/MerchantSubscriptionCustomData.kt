/*
 * Sealed serializable base for per-merchant subscription data, so kotlinx.serialization can encode
 * its subtypes polymorphically.
 */
package com.evrinor.payments.model

import kotlinx.serialization.Serializable

@Serializable
public sealed interface MerchantSubscriptionCustomData
