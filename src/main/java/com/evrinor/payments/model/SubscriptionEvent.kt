/*
 * Serializable record of one subscription event, tying a user and subscription to its merchant of
 * record, event type and creation instant.
 */
package com.evrinor.payments.model

import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionEvent(
    val eventId: String,
    val userId: EvriNorUserId,
    val subscriptionId: String,
    val merchantOfRecord: MerchantOfRecord,
    val subscriptionEventType: SubscriptionEventType,
    val eventCreationInstant: Instant
)
