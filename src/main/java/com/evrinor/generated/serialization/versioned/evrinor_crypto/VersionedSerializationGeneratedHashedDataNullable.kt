/*
 * Gives the nullable form of the HashedData mirror, for values that may be absent. fromOriginal
 * maps null to null and otherwise copies data and expectedSize. toOriginal rebuilds a HashedData
 * from those fields.
 */
package com.evrinor.generated.serialization.versioned.evrinor_crypto

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.utils.serialization.UByteArraySerializer
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

@Serializable
public data class VersionedSerializationGeneratedHashedDataNullable(
    @Serializable(with = UByteArraySerializer::class)
    public val `data`: UByteArray,
    public val expectedSize: Int
) : DataClassClone<HashedData?> {
    public companion object : DataClassCloneCreator<HashedData?> {
        public override fun fromOriginal(original: HashedData?): VersionedSerializationGeneratedHashedDataNullable? {
            // A null original returns null and builds no clone, so callers must handle a null
            // result.
            if (original == null) {
                return null
            } else {
                val clone =
                    VersionedSerializationGeneratedHashedDataNullable(original.`data`, original.expectedSize)
                return clone
            }
        }
    }

    /**
     * Never returns null despite the nullable type, since an instance exists only for a non-null
     * original.
     */
    public override fun toOriginal(): HashedData? {
        val original = HashedData(this.`data`, this.expectedSize)
        return original
    }
}
