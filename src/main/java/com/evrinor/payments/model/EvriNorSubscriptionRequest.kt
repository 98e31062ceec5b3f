package com.evrinor.payments.model

import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Both instants are serialized as ISO-8601 strings.
 */
@Serializable
data class EvriNorSubscriptionRequest(
    val userId: EvriNorUserId,
    val product: EvriNorProduct,
    val merchantOfRecord: MerchantOfRecord,
    val merchantSubscriptionId: String,
    val merchantCustomData: MerchantSubscriptionCustomData,
    @Serializable(with = InstantIso8601Serializer::class)
    val subscriptionStartTime: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val subscriptionEndTime: Instant,
) {
    /**
     * Builds the stored subscription once the ID and state are chosen by the caller. The requested
     * product becomes both the current and the next billing cycle's product, and every other field
     * is copied as is.
     */
    fun toSubscriptionWithId(
        subscriptionId: String,
        subscriptionState: SubscriptionState
    ): EvriNorSubscription {
        return EvriNorSubscription(
            userId = userId,
            subscriptionId = subscriptionId,
            product = product,
            nextBillingCycleProduct = product,
            merchantOfRecord = merchantOfRecord,
            merchantSubscriptionId = merchantSubscriptionId,
            merchantCustomData = merchantCustomData,
            subscriptionState = subscriptionState,
            subscriptionStartTime = subscriptionStartTime,
            subscriptionEndTime = subscriptionEndTime
        )
    }
}
