/*
 * Derives keys from a master KdfKey through libsodium's crypto_kdf. keygen fills a fresh
 * KdfKey.SIZE_BYTES buffer with a random master key. deriveSubkey turns an id, a context and that
 * key into a subkey of any requested length. The two typed helpers build on it: one sizes the
 * subkey for a symmetric key, and the other derives a 32-byte seed and expands it into a box key
 * pair.
 */
package com.evrinor.crypto.ppe.kdf

import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionSecretKey
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.utils.ConfidentialCryptoParameter
import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.kotlin.crypto.box.crypto_box_PUBLICKEYBYTES
import com.evrinor.kotlin.crypto.box.crypto_box_SECRETKEYBYTES
import com.evrinor.kotlin.crypto.util.encodeToUByteArray

/**
 * libsodium's key derivation (crypto_kdf): subkeys from a KdfKey by id and an 8-character context.
 * The same key, id and context always give the same subkey.
 */
object KeyDerivation {
    private const val CONTEXT_BYTES = 8
    private const val SEED_BYTES = 32

    fun keygen(): KdfKey {
        val key = ByteArray(KdfKey.SIZE_BYTES)
        LibsodiumInitializer.sodium.crypto_kdf_keygen(key)
        return KdfKey(key.asUByteArray())
    }

    fun deriveSubkey(id: Int, size: Int, context: String, key: KdfKey): ConfidentialCryptoParameter {
        val contextBytes = context.encodeToUByteArray()
        // The encoded context must be exactly 8 bytes long. "abcdefgh" passes, while a 9-character
        // context fails with IllegalArgumentException before any native call.
        require(contextBytes.size == CONTEXT_BYTES) { "A key derivation context has $CONTEXT_BYTES bytes, not ${contextBytes.size}" }
        val subkey = ByteArray(size)
        // id.toUInt().toLong() reads the Int as unsigned, so -1 becomes 4294967295 and the id
        // passed to libsodium is never negative. The typed helpers pass UInt.toInt(), and this
        // step restores the original UInt value.
        LibsodiumInitializer.sodium.crypto_kdf_derive_from_key(subkey, size, id.toUInt().toLong(), contextBytes.asByteArray(), key.data.asByteArray())
        // The anonymous ConfidentialCryptoParameter keeps the subkey bytes out of toString.
        return object : ConfidentialCryptoParameter() {
            override val data: UByteArray = subkey.asUByteArray()
        }
    }

    fun deriveSymmetricAuthenticatedEncryptionKey(id: UInt, context: String, key: KdfKey): SymmetricAuthenticatedEncryptionKey {
        return SymmetricAuthenticatedEncryptionKey(deriveSubkey(id.toInt(), SymmetricAuthenticatedEncryptionKey.SIZE_BYTES, context, key).data)
    }

    /**
     * The key pair grows from a derived seed (crypto_box_seed_keypair).
     */
    fun deriveAsymmetricAuthenticatedEncryptionSecretKeyPair(id: UInt, context: String, key: KdfKey): AsymmetricAuthenticatedEncryptionKeyPair {
        // The seed is derived under the same id and context as the key pair, so equal inputs give
        // the same pair.
        val seed = deriveSubkey(id.toInt(), SEED_BYTES, context, key)
        val publicKey = ByteArray(crypto_box_PUBLICKEYBYTES)
        val secretKey = ByteArray(crypto_box_SECRETKEYBYTES)
        LibsodiumInitializer.sodium.crypto_box_seed_keypair(publicKey, secretKey, seed.data.asByteArray())
        // The seed is zeroed once the pair exists, because only the key pair is returned.
        seed.erase()
        return AsymmetricAuthenticatedEncryptionKeyPair(
            AsymmetricAuthenticatedEncryptionPublicKey(publicKey.asUByteArray()),
            AsymmetricAuthenticatedEncryptionSecretKey(secretKey.asUByteArray())
        )
    }
}
