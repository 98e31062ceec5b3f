/*
 * Serializable message carrying notificationBase64 text together with an EvriNorUserId.
 */
package com.evrinor.payments.usecase.payment.appstore

import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.serialization.Serializable

@Serializable
data class ClientNotification(
    val notificationBase64: String,
    val userId: EvriNorUserId
)
