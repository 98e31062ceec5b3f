/*
 * Holds one subscription as a kotlinx-serializable record: its id, product, merchant of record,
 * merchant transaction id, and start and end instants.
 */
package com.evrinor.payments.model

import com.evrinor.generated.serialization.versioned.payments_common.EvriNorProductDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Both instants are written and read as ISO-8601 text, and the product goes through its own
 * serializer. The constructor does not check that the end time comes after the start time.
 */
@Serializable
public data class EvriNorSubscriptionV1(
    public val subscriptionId: String,
    @Serializable(with = EvriNorProductDataModelMarkerSerializer::class)
    public val product: EvriNorProduct,
    public val merchantOfRecord: MerchantOfRecord,
    public val merchantTransactionId: String,
    @Serializable(with = InstantIso8601Serializer::class)
    public val subscriptionStartTime: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    public val subscriptionEndTime: Instant,
) : EvriNorSubscriptionDataModelMarker
