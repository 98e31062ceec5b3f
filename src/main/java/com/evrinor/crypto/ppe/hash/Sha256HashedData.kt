/*
 * Wraps a serializable SHA-256 digest as an unsigned byte array.
 */
package com.evrinor.crypto.ppe.hash

import com.evrinor.crypto.ppe.utils.BackedByUByteArrayWithEqualsAndOverride
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.kotlin.crypto.hash.crypto_hash_sha256_BYTES

import kotlinx.serialization.Serializable

@Serializable
data class Sha256HashedData(
    override val data: UByteArray
) : BackedByUByteArrayWithEqualsAndOverride() {
    init {
        // Checks the array length against the SHA-256 digest size whenever an instance is built.
        checkSize(data, crypto_hash_sha256_BYTES)
    }
}
