/*
 * Holds one subscription record linking a subscription id, a product, a merchant of record and a
 * merchant transaction id to a start and end time, and serializes it with kotlinx.serialization.
 */
package com.evrinor.payments.model

import com.evrinor.generated.serialization.versioned.payments_common.EvriNorProductDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The product field is encoded through EvriNorProductDataModelMarkerSerializer instead of a
 * default serializer. Both instants are written as ISO-8601 text by InstantIso8601Serializer. The
 * class implements EvriNorSubscriptionDataModelMarker.
 */
@Serializable
data class EvriNorSubscriptionV0(
    val subscriptionId: String,
    @Serializable(with = EvriNorProductDataModelMarkerSerializer::class)
    val product: EvriNorProduct,
    val merchantOfRecord: MerchantOfRecord,
    val merchantTransactionId: String,
    @Serializable(InstantIso8601Serializer::class)
    val subscriptionStartTime: Instant,
    @Serializable(InstantIso8601Serializer::class)
    val subscriptionEndTime: Instant,
) : EvriNorSubscriptionDataModelMarker
