/*
 * Holds one user's subscription as an immutable record: the product billed now and the one for the
 * next cycle, the merchant of record with its own subscription id and custom data, plus state and
 * start and end instants.
 */
package com.evrinor.payments.model

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.generated.serialization.versioned.payments_common.EvriNorSubscriptionDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through the marker serializer named here, not one derived from these
 * fields.
 */
@Serializable(with = EvriNorSubscriptionDataModelMarkerSerializer::class)
data class EvriNorSubscription(
    val userId: com.evrinor.common.model.user.EvriNorUserId,
    val subscriptionId: String,
    val product: EvriNorProduct,

    val nextBillingCycleProduct: EvriNorProduct,
    val merchantOfRecord: MerchantOfRecord,
    /**
     * Id of the subscription as used by the merchant of record.
     */
    val merchantSubscriptionId: String,
    val merchantCustomData: MerchantSubscriptionCustomData,

    val subscriptionState: SubscriptionState,
    val subscriptionStartTime: Instant,
    val subscriptionEndTime: Instant,
) : EvriNorSubscriptionDataModelMarker {

}
