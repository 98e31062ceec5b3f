/*
 * Mirrors an EvriNorProduct as a data class that kotlinx.serialization can encode, and converts
 * between the two. The companion's fromOriginal copies a product's four fields into the mirror,
 * and toOriginal builds a new product from the mirror's fields. Only productId and variantId reach
 * the encoded form; the two durations are held in memory only.
 */
package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The generated serializer covers only the non-transient properties, so decoding needs both string
 * IDs and fails if either is missing.
 */
@Serializable
data class VersionedSerializationGeneratedEvriNorProduct(
    val productId: kotlin.String,
    val variantId: kotlin.String,
    @Deprecated("TODO remove and bump serialization version")
    @Transient val freeTrialDuration: kotlin.UInt = 0U,
    @Deprecated("TODO remove and bump serialization version")
    @Transient val subscriptionDuration: kotlin.UInt = 0U,

    ) : DataClassClone<com.evrinor.payments.model.EvriNorProduct>  {
    /**
     * As the companion, it is called on the class itself, so no mirror instance is needed to
     * create one.
     */
    companion object : DataClassCloneCreator<com.evrinor.payments.model.EvriNorProduct> {

        override fun fromOriginal(original: com.evrinor.payments.model.EvriNorProduct
        ): VersionedSerializationGeneratedEvriNorProduct {
            // Positional arguments follow this class's own constructor order, so a reorder here
            // would swap the two IDs or the two durations without a compile error.
            val clone = VersionedSerializationGeneratedEvriNorProduct(
                
                
                
                original.productId, 
                
                
                
                original.variantId, 
                
                
                
                original.freeTrialDuration, 
                
                
                
                original.subscriptionDuration, 
                )
            return clone
        }
    }
    /**
     * Arguments are positional, so their order must match the EvriNorProduct constructor. After a
     * serialization round trip both durations reach this call as 0U; for example, a trial of 14
     * becomes 0.
     */
    override fun toOriginal(): com.evrinor.payments.model.EvriNorProduct {
        val original = com.evrinor.payments.model.EvriNorProduct(
            
            
            
            this@VersionedSerializationGeneratedEvriNorProduct.productId, 
            
            
            
            this@VersionedSerializationGeneratedEvriNorProduct.variantId, 
            
            
            
            this@VersionedSerializationGeneratedEvriNorProduct.freeTrialDuration, 
            
            
            
            this@VersionedSerializationGeneratedEvriNorProduct.subscriptionDuration, 
        )
        return original
    }
}
