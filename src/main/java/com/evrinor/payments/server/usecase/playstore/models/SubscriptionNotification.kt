/*
 * Subscription event payload whose integer notificationType maps through
 * RealTimeNotificationType.fromInt; subscriptionId becomes null when absent.
 */
package com.evrinor.payments.server.usecase.playstore.models

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionNotification(
    val version : String,
    val notificationType: Int,
    val purchaseToken: String,
    val subscriptionId: String? = null,
)
