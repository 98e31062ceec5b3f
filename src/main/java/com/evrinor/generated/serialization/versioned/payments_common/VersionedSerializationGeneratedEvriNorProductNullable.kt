/*
 * Converts between an optional EvriNorProduct and a serializable mirror of it, in the same way as
 * the non-null mirror but typed on EvriNorProduct?. fromOriginal maps null to null and otherwise
 * copies all four fields; toOriginal builds a product from the mirror's fields. The encoded form
 * carries only productId and variantId, since both durations are @Transient and decode to 0U.
 */
package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The generated serializer requires defaults on transient properties, which is why both durations
 * default to 0U.
 */
@Serializable
data class VersionedSerializationGeneratedEvriNorProductNullable(
    val productId: kotlin.String,
    val variantId: kotlin.String,
    @Deprecated("TODO remove and bump serialization version")
    @Transient val freeTrialDuration: kotlin.UInt = 0U,
    @Deprecated("TODO remove and bump serialization version")
    @Transient val subscriptionDuration: kotlin.UInt = 0U,

    ) : DataClassClone<com.evrinor.payments.model.EvriNorProduct?>  {
    companion object : DataClassCloneCreator<com.evrinor.payments.model.EvriNorProduct?> {

        override fun fromOriginal(original: com.evrinor.payments.model.EvriNorProduct?
        ): VersionedSerializationGeneratedEvriNorProductNullable? {
            // A null input returns before any constructor call, so optional products convert
            // without a check by the caller.
            if (original == null) {
                return null
            }
            // Arguments are positional in this class's constructor order; the two Strings and the
            // two UInts could be swapped without a type error.
            val clone = VersionedSerializationGeneratedEvriNorProductNullable(
                
                
                
                original.productId, 
                
                
                
                original.variantId, 
                
                
                
                original.freeTrialDuration, 
                
                
                
                original.subscriptionDuration, 
                )
            return clone
        }
    }
    /**
     * This always builds a product and never returns null. The durations carry whatever this
     * instance holds, which is 0U after decoding. Positional order must match the EvriNorProduct
     * constructor.
     */
    override fun toOriginal(): com.evrinor.payments.model.EvriNorProduct? {
        val original = com.evrinor.payments.model.EvriNorProduct(
            
            
            
            this@VersionedSerializationGeneratedEvriNorProductNullable.productId, 
            
            
            
            this@VersionedSerializationGeneratedEvriNorProductNullable.variantId, 
            
            
            
            this@VersionedSerializationGeneratedEvriNorProductNullable.freeTrialDuration, 
            
            
            
            this@VersionedSerializationGeneratedEvriNorProductNullable.subscriptionDuration, 
        )
        return original
    }
}
