/*
 * Mirrors HashedData as a data class that kotlinx.serialization can encode, with the bytes handled
 * by UByteArraySerializer. The companion's fromOriginal copies data and expectedSize in, and
 * toOriginal builds a HashedData from them again.
 */
package com.evrinor.generated.serialization.versioned.evrinor_crypto

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.utils.serialization.UByteArraySerializer
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Because data is an array, the generated equals and hashCode compare it by reference, not by
 * content.
 */
@Serializable
public data class VersionedSerializationGeneratedHashedData(
    @Serializable(with = UByteArraySerializer::class)
    public val `data`: UByteArray,
    public val expectedSize: Int
) : DataClassClone<HashedData> {
    public companion object : DataClassCloneCreator<HashedData> {
        public override fun fromOriginal(original: HashedData): VersionedSerializationGeneratedHashedData {
            val clone = VersionedSerializationGeneratedHashedData(original.`data`, original.expectedSize)
            return clone
        }
    }

    /**
     * Each call constructs a new HashedData from the current field values.
     */
    public override fun toOriginal(): HashedData {
        val original = HashedData(this.`data`, this.expectedSize)
        return original
    }
}
