/*
 * Serializable client payload that carries only a purchase token.
 */
package com.evrinor.memento.common.usecase.payment.appstore

import kotlinx.serialization.Serializable

@Serializable
data class PlayStoreClientNotification(
    val purchaseToken: String
)
