/*
 * Holds a voided purchase's token, order id and integer product type for kotlinx.serialization
 * encoding and decoding.
 */
package com.evrinor.payments.server.usecase.playstore.models

import kotlinx.serialization.Serializable

@Serializable
data class VoidedPurchaseNotification(
    val purchaseToken: String,
    val orderId: String,
    val productType: Int
)
