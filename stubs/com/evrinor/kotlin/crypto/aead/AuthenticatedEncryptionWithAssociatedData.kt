// Stand-in for the maker's libsodium binding (com.evrinor.kotlin.crypto), which no registry serves.
// It has only the members that the program calls and hands the work to libsodium through
// com.goterl:lazysodium-java, which bundles libsodium for Linux x86-64 and arm64.
package com.evrinor.kotlin.crypto.aead

import com.evrinor.kotlin.crypto.LibsodiumInitializer

const val crypto_aead_xchacha20poly1305_ietf_NPUBBYTES = 24
private const val crypto_aead_xchacha20poly1305_ietf_ABYTES = 16

class AeadCorrupedOrTamperedDataException : RuntimeException("The data or its associated data was altered, or the key is wrong")

object AuthenticatedEncryptionWithAssociatedData {
    fun xChaCha20Poly1305IetfEncrypt(message: UByteArray, associatedData: UByteArray, publicNonce: UByteArray, key: UByteArray): UByteArray {
        val cipherText = ByteArray(message.size + crypto_aead_xchacha20poly1305_ietf_ABYTES)
        LibsodiumInitializer.sodium.crypto_aead_xchacha20poly1305_ietf_encrypt(
            cipherText, null, message.asByteArray(), message.size.toLong(),
            associatedData.asByteArray(), associatedData.size.toLong(), null, publicNonce.asByteArray(), key.asByteArray()
        )
        return cipherText.asUByteArray()
    }

    fun xChaCha20Poly1305IetfDecrypt(encryptedMessage: UByteArray, associatedData: UByteArray, publicNonce: UByteArray, key: UByteArray): UByteArray {
        if (encryptedMessage.size < crypto_aead_xchacha20poly1305_ietf_ABYTES) {
            throw AeadCorrupedOrTamperedDataException()
        }
        val message = ByteArray(encryptedMessage.size - crypto_aead_xchacha20poly1305_ietf_ABYTES)
        val result = LibsodiumInitializer.sodium.crypto_aead_xchacha20poly1305_ietf_decrypt(
            message, null, null, encryptedMessage.asByteArray(), encryptedMessage.size.toLong(),
            associatedData.asByteArray(), associatedData.size.toLong(), publicNonce.asByteArray(), key.asByteArray()
        )
        if (result != 0) {
            throw AeadCorrupedOrTamperedDataException()
        }
        return message.asUByteArray()
    }
}
