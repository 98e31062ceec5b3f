/*
 * Wraps hashed data so it can be sent as a Transmittable payload.
 */
package com.evrinor.common.model.general

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * The hash property names its own generated serializer, so kotlinx.serialization encodes
 * HashedData through that class.
 */
@Serializable
data class TransmittableHash(
    @Serializable(with = HashedDataDataModelMarkerSerializer::class)
    val hash : HashedData
) : Transmittable
