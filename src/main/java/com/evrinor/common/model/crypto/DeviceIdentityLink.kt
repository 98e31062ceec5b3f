/*
 * Holds, as an immutable serializable record, a user ID, signer and device IDs, two signature
 * public keys, a hashed value and a validity window bounded by two instants.
 */
package com.evrinor.common.model.crypto

import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Both instants are written as ISO 8601 text, the hash uses a dedicated marker serializer rather
 * than a default one, and data-class equality compares all eight fields.
 */
@Serializable
data class DeviceIdentityLink(
    val userId : EvriNorUserId,
    val signerId: DeviceId,
    val deviceId: DeviceId,
    val devicePublicKey: SignaturePublicKey,
    val userSignaturePublicKey: SignaturePublicKey,
    @Serializable(with = HashedDataDataModelMarkerSerializer::class)
    val previousLinksHash: HashedData,
    @Serializable(with = InstantIso8601Serializer::class)
    val validFrom: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val validUntil: Instant,
)
