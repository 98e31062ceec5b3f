/*
 * Describes a subscription's permit type and validity window, with both instants serialized as
 * ISO-8601 text.
 */
package com.evrinor.memento.common.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The upgrader reuses only validFrom, as the upgraded subscription's start time.
 */
@Serializable
@Deprecated("this was version 0")
data class MementoSubscription(
    val permitType: SubscriptionType,
    @Serializable(with = InstantIso8601Serializer::class)
    val validFrom: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val validUntil: Instant
)
