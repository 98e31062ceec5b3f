/*
 * The same purchase token as the client notification, paired with a user id for the server side.
 */
package com.evrinor.memento.common.usecase.payment.appstore

import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.serialization.Serializable

@Serializable
data class PlayStoreClientNotificationWithUserId(
    val purchaseToken: String,
    val userId: EvriNorUserId
)
