/*
 * Carries one decoded developer notification as a serializable data class.
 */
package com.evrinor.payments.server.usecase.playstore.models

import kotlinx.serialization.Serializable

/**
 * Each payload defaults to null, so decoding accepts input that omits it.
 */
@Serializable
data class DeveloperNotification(
    val version: String,
    val packageName: String,
    val eventTimeMillis: Long,
    val oneTimeProductNotification: OneTimeProductNotification? = null,
    val subscriptionNotification: SubscriptionNotification? = null,
    val voidedPurchaseNotification: VoidedPurchaseNotification? = null,
    val testNotification: TestNotification? = null,
)
