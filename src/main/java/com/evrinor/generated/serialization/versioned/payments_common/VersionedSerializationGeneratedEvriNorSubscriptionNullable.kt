package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.payments.model.MerchantSubscriptionCustomData
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of EvriNorSubscription with the same field names, so conversion both ways is
 * a field-by-field assignment. Any field added to EvriNorSubscription must be added here and in
 * both mappings. The two Instant fields are written as ISO-8601 strings through
 * InstantIso8601Serializer.
 */
@Serializable
data class VersionedSerializationGeneratedEvriNorSubscriptionNullable (
    val userId: EvriNorUserId,
    val subscriptionId: String,
    @Serializable(EvriNorProductDataModelMarkerSerializer::class)
    val product: com.evrinor.payments.model.EvriNorProduct,
    @Serializable(EvriNorProductDataModelMarkerSerializer::class)
    val nextBillingCycleProduct: com.evrinor.payments.model.EvriNorProduct,
    val merchantOfRecord: com.evrinor.payments.model.MerchantOfRecord,
    val merchantSubscriptionId: String,
    val merchantCustomData: MerchantSubscriptionCustomData,
    val subscriptionState: com.evrinor.payments.model.SubscriptionState,
    @Serializable(InstantIso8601Serializer::class)
    val subscriptionStartTime: Instant,
    @Serializable(InstantIso8601Serializer::class)
    val subscriptionEndTime: Instant
): DataClassClone<com.evrinor.payments.model.EvriNorSubscription?> {

    /**
     * The return type is nullable to match DataClassClone, but this body always builds and returns
     * an EvriNorSubscription.
     */
    override fun toOriginal(): com.evrinor.payments.model.EvriNorSubscription? {
        val original = com.evrinor.payments.model.EvriNorSubscription(
        userId = this.userId,
        subscriptionId = this.subscriptionId,
        product = this.product,
        nextBillingCycleProduct = this.nextBillingCycleProduct,
        merchantOfRecord = this.merchantOfRecord,
        merchantSubscriptionId = this.merchantSubscriptionId,
        merchantCustomData = this.merchantCustomData,
        subscriptionState = this.subscriptionState,
        subscriptionStartTime = this.subscriptionStartTime,
        subscriptionEndTime = this.subscriptionEndTime        )
        return original
    }

    companion object : DataClassCloneCreator<com.evrinor.payments.model.EvriNorSubscription?> {
        override fun fromOriginal(original: com.evrinor.payments.model.EvriNorSubscription?): VersionedSerializationGeneratedEvriNorSubscriptionNullable? {
            // A null EvriNorSubscription maps to a null clone instead of throwing. Only non-null
            // input reaches the copy below.
            if (original == null) return null
            
            val clone = VersionedSerializationGeneratedEvriNorSubscriptionNullable(
        userId = original.userId,
        subscriptionId = original.subscriptionId,
        product = original.product,
        nextBillingCycleProduct = original.nextBillingCycleProduct,
        merchantOfRecord = original.merchantOfRecord,
        merchantSubscriptionId = original.merchantSubscriptionId,
        merchantCustomData = original.merchantCustomData,
        subscriptionState = original.subscriptionState,
        subscriptionStartTime = original.subscriptionStartTime,
        subscriptionEndTime = original.subscriptionEndTime
				)
            return clone
        }
    }
}
