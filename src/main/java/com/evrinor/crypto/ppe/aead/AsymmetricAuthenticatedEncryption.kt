package com.evrinor.crypto.ppe.aead

import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.kotlin.crypto.box.crypto_box_PUBLICKEYBYTES
import com.evrinor.kotlin.crypto.box.crypto_box_SECRETKEYBYTES

/**
 * Public-key authenticated encryption (libsodium's crypto_box, X25519).
 */
object AsymmetricAuthenticatedEncryption {
    fun generateKeyPair(): AsymmetricAuthenticatedEncryptionKeyPair {
        val publicKey = ByteArray(crypto_box_PUBLICKEYBYTES)
        val secretKey = ByteArray(crypto_box_SECRETKEYBYTES)
        LibsodiumInitializer.sodium.crypto_box_keypair(publicKey, secretKey)
        return AsymmetricAuthenticatedEncryptionKeyPair(
            AsymmetricAuthenticatedEncryptionPublicKey(publicKey.asUByteArray()),
            AsymmetricAuthenticatedEncryptionSecretKey(secretKey.asUByteArray())
        )
    }
}
