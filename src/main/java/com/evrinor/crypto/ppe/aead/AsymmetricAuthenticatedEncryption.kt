/*
 * Wraps libsodium's crypto_box into typed keys. encrypt returns the ciphertext together with the
 * nonce it used, and decrypt needs that same nonce plus the opposite halves of both key pairs.
 * decrypt reports both too-short input and failed authentication as
 * CryptoSignatureValidationFailed. The calls go through LibsodiumInitializer.sodium, which
 * CryptoInitializer.initialize starts.
 */
package com.evrinor.crypto.ppe.aead

import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.kotlin.crypto.box.crypto_box_NONCEBYTES
import com.evrinor.kotlin.crypto.box.crypto_box_PUBLICKEYBYTES
import com.evrinor.kotlin.crypto.box.crypto_box_SECRETKEYBYTES
import com.evrinor.kotlin.crypto.util.LibsodiumRandom

/**
 * Public-key authenticated encryption (libsodium's crypto_box, X25519).
 */
object AsymmetricAuthenticatedEncryption {
    /**
     * Buffers are sized by libsodium's constants and filled in place by crypto_box_keypair.
     */
    fun generateKeyPair(): AsymmetricAuthenticatedEncryptionKeyPair {
        val publicKey = ByteArray(crypto_box_PUBLICKEYBYTES)
        val secretKey = ByteArray(crypto_box_SECRETKEYBYTES)
        LibsodiumInitializer.sodium.crypto_box_keypair(publicKey, secretKey)
        return AsymmetricAuthenticatedEncryptionKeyPair(
            AsymmetricAuthenticatedEncryptionPublicKey(publicKey.asUByteArray()),
            AsymmetricAuthenticatedEncryptionSecretKey(secretKey.asUByteArray())
        )
    }

    /**
     * Encrypts data for the recipient's public key with the sender's secret key (crypto_box_easy),
     * under a fresh random nonce.
     */
    fun encrypt(
        data: UByteArray,
        recipientPublicKey: AsymmetricAuthenticatedEncryptionPublicKey,
        senderSecretKey: AsymmetricAuthenticatedEncryptionSecretKey
    ): AsymmetricAuthenticatedEncryptedData {
        // A nonce must not repeat for the same pair of keys, so each call draws a new random one
        // and returns it with the ciphertext.
        val nonce = AsymmetricAuthenticatedEncryptionNonce(LibsodiumRandom.buf(crypto_box_NONCEBYTES))
        // The output is the message plus the 16-byte tag. For example, a 100-byte message gives
        // 116 bytes.
        val encrypted = ByteArray(data.size + CRYPTO_BOX_MACBYTES)
        LibsodiumInitializer.sodium.crypto_box_easy(
            encrypted, data.asByteArray(), data.size.toLong(), nonce.read().asByteArray(),
            recipientPublicKey.data.asByteArray(), senderSecretKey.data.asByteArray()
        )
        return AsymmetricAuthenticatedEncryptedData(encrypted.asUByteArray(), nonce)
    }

    /**
     * Throws CryptoSignatureValidationFailed unless the data was encrypted by the holder of
     * senderPublicKey's secret key for this recipient.
     */
    fun decrypt(
        encryptedData: AsymmetricAuthenticatedEncryptedData,
        senderPublicKey: AsymmetricAuthenticatedEncryptionPublicKey,
        recipientSecretKey: AsymmetricAuthenticatedEncryptionSecretKey
    ): UByteArray {
        val encrypted = encryptedData.encryptedData.asByteArray()
        // Input shorter than the tag cannot be valid and is rejected before allocating. For
        // example, 10 bytes would otherwise ask for an array of size -6.
        if (encrypted.size < CRYPTO_BOX_MACBYTES) {
            throw CryptoSignatureValidationFailed()
        }
        // The plaintext is the input minus the tag, so 116 bytes give 100.
        val decrypted = ByteArray(encrypted.size - CRYPTO_BOX_MACBYTES)
        val result = LibsodiumInitializer.sodium.crypto_box_open_easy(
            decrypted, encrypted, encrypted.size.toLong(), encryptedData.nonce.read().asByteArray(),
            senderPublicKey.data.asByteArray(), recipientSecretKey.data.asByteArray()
        )
        // A nonzero result means the tag did not match: another key, or a changed ciphertext or
        // nonce.
        if (result != 0) {
            throw CryptoSignatureValidationFailed()
        }
        return decrypted.asUByteArray()
    }
}

/**
 * The length of the Poly1305 tag that crypto_box_easy adds to each ciphertext.
 */
private const val CRYPTO_BOX_MACBYTES = 16
