/*
 * Serializable message holding one signedPayload string, the input to appStoreNotification.
 */
package com.evrinor.payments.usecase.payment.appstore

import kotlinx.serialization.Serializable

@Serializable
data class AppStoreNotification(
    val signedPayload: String
)
