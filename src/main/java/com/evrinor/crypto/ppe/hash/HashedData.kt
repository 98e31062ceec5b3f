/*
 * Carries hash output bytes together with the length they are required to have. Construction fails
 * through checkSize when the two differ, and serialization goes through the generated versioned
 * marker serializer.
 */
package com.evrinor.crypto.ppe.hash

import com.evrinor.crypto.ppe.utils.BackedByUByteArrayWithEqualsAndOverride
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerSerializer
import kotlinx.serialization.Serializable

@OptIn(ExperimentalStdlibApi::class)
@Serializable(with = HashedDataDataModelMarkerSerializer::class)
data class HashedData internal constructor(
    override val data: UByteArray,
    val expectedSize: Int,
) : BackedByUByteArrayWithEqualsAndOverride(),
    HashedDataDataModelMarker {

    init {
        checkSize(data, expectedSize)
    }

    /**
     * Renders the bytes as lowercase hex digits.
     */
    override fun toString(): String {
        return "HashedData(data=${data.toHexString()}, expectedSize=$expectedSize)"
    }
}
