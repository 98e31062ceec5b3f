/*
 * Hashes a byte array with SHA-256 through libsodium, returning the 32-byte digest as
 * Sha256HashedData.
 */
package com.evrinor.crypto.ppe.hash

import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.kotlin.crypto.hash.crypto_hash_sha256_BYTES

object Sha256Hash {
    fun hashUByteArray(data: UByteArray): Sha256HashedData {
        val out = ByteArray(crypto_hash_sha256_BYTES)
        LibsodiumInitializer.sodium.crypto_hash_sha256(out, data.asByteArray(), data.size.toLong())
        return Sha256HashedData(out.asUByteArray())
    }
}
