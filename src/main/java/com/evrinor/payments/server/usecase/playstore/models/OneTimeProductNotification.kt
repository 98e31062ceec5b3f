/*
 * Serializable one-time product notification holding the purchase token, sku and raw integer type.
 */
package com.evrinor.payments.server.usecase.playstore.models

import kotlinx.serialization.Serializable

@Serializable
data class OneTimeProductNotification(
    val version: String,
    val notificationType: Int,
    val purchaseToken: String,
    val sku: String
)
