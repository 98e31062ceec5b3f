/*
 * Holds encrypted storage-provider records keyed by string, plus a maximum defaulting to 1, and
 * fixes a digest of the records at construction. Only records feed the digest, so changing maximum
 * leaves transmittableHash unchanged.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.general.TransmittableHash
import com.evrinor.crypto.ppe.hash.CryptoHash
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.kotlin.crypto.generichash.crypto_generichash_blake2b_BYTES
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

@Serializable
data class EncryptedProvidersRecordsCollection(
    val records: Map<String, EncryptedRemoteStorageProviderRecord> = emptyMap(),
    val maximum: UInt = 1u
): Transmittable {
    /**
     * Computed once when the object is built: records is encoded to JSON with cryptoJson_2, turned
     * into bytes and hashed to crypto_generichash_blake2b_BYTES bytes with no key; being a body
     * property, data-class equality ignores it.
     */
    val transmittableHash: TransmittableHash =
        TransmittableHash(
            CryptoHash.hashUByteArray(
                cryptoJson_2.encodeToString(
                    MapSerializer(String.serializer(), EncryptedRemoteStorageProviderRecord.serializer()),
                    records
                ).encodeToUByteArray(),
                crypto_generichash_blake2b_BYTES,
                null
            )
        )

}
