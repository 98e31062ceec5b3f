/*
 * Serializable wrapper pairing a Play Store notification with its subscription string.
 */
package com.evrinor.payments.server.usecase.playstore.models

import kotlinx.serialization.Serializable

@Serializable
data class GooglePubSubMessage(
    val message: PlayStoreRealTimeNotification,
    val subscription: String
)
