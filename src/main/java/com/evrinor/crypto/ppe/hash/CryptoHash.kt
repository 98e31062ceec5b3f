/*
 * Produces BLAKE2b digests of a chosen length, keyed when a GenericHashKey is passed, and
 * generates such keys.
 */
package com.evrinor.crypto.ppe.hash

import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.kotlin.crypto.generichash.crypto_generichash_blake2b_BYTES
import com.evrinor.kotlin.crypto.generichash.crypto_generichash_blake2b_KEYBYTES

/**
 * BLAKE2b (libsodium's generic hash), optionally keyed.
 */
object CryptoHash {
    /**
     * The default length is 32 bytes. A null key passes null with length 0, which gives the
     * unkeyed hash.
     */
    fun hashUByteArray(data: UByteArray, size: Int = crypto_generichash_blake2b_BYTES, key: GenericHashKey? = null): HashedData {
        val out = ByteArray(size)
        val keyBytes = key?.data?.asByteArray()
        LibsodiumInitializer.sodium.crypto_generichash(out, size, data.asByteArray(), data.size.toLong(), keyBytes, keyBytes?.size ?: 0)
        // HashedData records the length used.
        return HashedData(out.asUByteArray(), size)
    }

    /**
     * Uses libsodium's own keygen for a key of crypto_generichash_blake2b_KEYBYTES bytes.
     */
    fun genericHashKeygen(): GenericHashKey {
        val key = ByteArray(crypto_generichash_blake2b_KEYBYTES)
        LibsodiumInitializer.sodium.crypto_generichash_keygen(key)
        return GenericHashKey(key.asUByteArray())
    }
}
