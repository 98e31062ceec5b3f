/*
 * Converts an EvriNorSubscription to and from a serializable copy holding the same ten fields, so
 * kotlinx.serialization can encode and decode a subscription. The companion's fromOriginal builds
 * the copy from a live subscription before encoding. After decoding, toOriginal turns the copy
 * back into an EvriNorSubscription. The copy keeps no state beyond its fields.
 */
package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.payments.model.EvriNorProduct
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.MerchantOfRecord
import com.evrinor.payments.model.MerchantSubscriptionCustomData
import com.evrinor.payments.model.SubscriptionState
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of EvriNorSubscription. Both Instant fields are written as ISO-8601 strings,
 * and both product fields go through EvriNorProductDataModelMarkerSerializer.
 */
@Serializable
internal data class VersionedSerializationGeneratedEvriNorSubscription(
    val userId: EvriNorUserId,
    val subscriptionId: String,
    @Serializable(EvriNorProductDataModelMarkerSerializer::class)
    val product: EvriNorProduct,
    @Serializable(EvriNorProductDataModelMarkerSerializer::class)
    val nextBillingCycleProduct: EvriNorProduct,
    val merchantOfRecord: MerchantOfRecord,
    val merchantSubscriptionId: String,
    val merchantCustomData: MerchantSubscriptionCustomData,
    val subscriptionState: SubscriptionState,
    @Serializable(InstantIso8601Serializer::class)
    val subscriptionStartTime: Instant,
    @Serializable(InstantIso8601Serializer::class)
    val subscriptionEndTime: Instant
) : DataClassClone<EvriNorSubscription> {
    /**
     * Because the creator is the companion object, callers reach fromOriginal through the class
     * name without needing an instance.
     */
    companion object : DataClassCloneCreator<EvriNorSubscription> {
        override fun fromOriginal(original: EvriNorSubscription): VersionedSerializationGeneratedEvriNorSubscription {
            // Arguments are positional and must match this class's constructor order. Several
            // neighbours share a type: the two EvriNorProduct fields, the String ids and the two
            // Instants. Swapping any such pair would still compile but would exchange their values
            // silently.
            return VersionedSerializationGeneratedEvriNorSubscription(
                original.userId,
                original.subscriptionId,
                original.product,
                original.nextBillingCycleProduct,
                original.merchantOfRecord,
                original.merchantSubscriptionId,
                original.merchantCustomData,
                original.subscriptionState,
                original.subscriptionStartTime,
                original.subscriptionEndTime
            )
        }
    }

    /**
     * Each call builds a new EvriNorSubscription from the decoded fields. The field values are
     * passed as they are, with no validation or conversion.
     */
    override fun toOriginal(): EvriNorSubscription {
        // Must follow EvriNorSubscription's constructor order, and list fields the same way as
        // fromOriginal, so a round trip returns equal values.
        return EvriNorSubscription(
            userId,
            subscriptionId,
            product,
            nextBillingCycleProduct,
            merchantOfRecord,
            merchantSubscriptionId,
            merchantCustomData,
            subscriptionState,
            subscriptionStartTime,
            subscriptionEndTime
        )
    }
}
