/*
 * XChaCha20-Poly1305 with associated data over typed values. encrypt turns both the value and the
 * associated data into JSON text with cryptoJson_2, then into bytes. It encrypts the value bound
 * to those associated bytes under a fresh 24-byte nonce. The associated bytes are kept unencrypted
 * beside the ciphertext. decrypt checks the tag over all three and decodes each part back with
 * serializers for D and A. D is not stored in the record; it only types the decoding.
 */
package com.evrinor.crypto.ppe.aead

import com.evrinor.crypto.ppe.utils.AssociatedData
import com.evrinor.crypto.ppe.utils.ConfidentialCryptoParameter
import com.evrinor.crypto.ppe.utils.CryptoNonce
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.evrinor.kotlin.crypto.aead.crypto_aead_xchacha20poly1305_ietf_NPUBBYTES
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.kotlin.crypto.util.decodeFromUByteArray
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import com.evrinor.utils.serialization.UByteArraySerializer
import com.evrinor.utils.versioning.DataModelMarker
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * A 32-byte XChaCha20-Poly1305 key.
 */
@Serializable
data class SymmetricAuthenticatedEncryptionKey(
    @Serializable(with = UByteArraySerializer::class)
    override val data: UByteArray
) : ConfidentialCryptoParameter(), DataModelMarker {
    /**
     * checkSize runs on every construction, including when a key is decoded from JSON.
     */
    init {
        checkSize(data, SIZE_BYTES)
    }

    /**
     * Overrides the toString that a data class generates, which would print the key bytes, with
     * ConfidentialCryptoParameter's.
     */
    override fun toString(): String = super.toString()

    companion object {
        const val SIZE_BYTES = 32

        fun randomKey(): SymmetricAuthenticatedEncryptionKey = SymmetricAuthenticatedEncryption.keygen()
    }
}

/**
 * Sized in init to libsodium's 24-byte XChaCha20-Poly1305 public nonce.
 */
@Serializable
class SymmetricAuthenticatedEncryptionNonce(
    @Serializable(with = UByteArraySerializer::class)
    override val data: UByteArray
) : CryptoNonce() {
    init {
        checkSize(data, crypto_aead_xchacha20poly1305_ietf_NPUBBYTES)
    }
}

/**
 * Holds the raw output of xChaCha20Poly1305IetfEncrypt.
 */
@Serializable
data class SymmetricEncryptedData(
    @Serializable(with = UByteArraySerializer::class)
    val data: UByteArray
)

/**
 * A value of type D encrypted with associated data of type A; both were JSON text (cryptoJson_2)
 * before encryption.
 */
@Serializable
data class SymmetricAuthenticatedEncryptionData<D, A>(
    val encryptedData: SymmetricEncryptedData,
    val associatedData: AssociatedData<A>,
    val nonce: SymmetricAuthenticatedEncryptionNonce
)

/**
 * The associated data of an encryption that has none.
 */
@Serializable
object NoAssociatedData

object SymmetricAuthenticatedEncryption {
    /**
     * Draws 32 random bytes from libsodium.
     */
    fun keygen(): SymmetricAuthenticatedEncryptionKey =
        SymmetricAuthenticatedEncryptionKey(LibsodiumRandom.buf(SymmetricAuthenticatedEncryptionKey.SIZE_BYTES))

    /**
     * Reified type parameters let the serializers for D and A be found in cryptoJson_2's module at
     * the call site.
     */
    inline fun <reified D, reified A> encrypt(data: D, associatedData: A, key: SymmetricAuthenticatedEncryptionKey): SymmetricAuthenticatedEncryptionData<D, A> {
        val preparedData = cryptoJson_2.encodeToString(cryptoJson_2.serializersModule.serializer<D>(), data).encodeToUByteArray()
        // The associated data is authenticated but not encrypted, so anyone holding the record can
        // read it.
        val preparedAssociatedData = cryptoJson_2.encodeToString(cryptoJson_2.serializersModule.serializer<A>(), associatedData).encodeToUByteArray()
        // XChaCha20's 24-byte nonce is long enough to be drawn at random for each message.
        val nonce = SymmetricAuthenticatedEncryptionNonce(LibsodiumRandom.buf(crypto_aead_xchacha20poly1305_ietf_NPUBBYTES))
        // The record keeps the exact associated bytes that were authenticated, so decrypt checks
        // the tag over those same bytes.
        return SymmetricAuthenticatedEncryptionData(
            SymmetricEncryptedData(
                AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(preparedData, preparedAssociatedData, nonce.use(), key.data)
            ),
            AssociatedData(preparedAssociatedData),
            nonce
        )
    }

    /**
     * Throws AeadCorrupedOrTamperedDataException when the data, its associated data or the nonce
     * was changed, or the key is another.
     */
    inline fun <reified D, reified A> decrypt(encryptedData: SymmetricAuthenticatedEncryptionData<D, A>, key: SymmetricAuthenticatedEncryptionKey): Pair<D, A> {
        val decrypted = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
            encryptedMessage = encryptedData.encryptedData.data,
            associatedData = encryptedData.associatedData.data,
            publicNonce = encryptedData.nonce.read(),
            key = key.data
        )
        // The associated data is decoded from the stored bytes, not from the plaintext. If D or A
        // differ from the types used at encryption, decoding can fail even though the tag was
        // valid.
        return Pair(
            cryptoJson_2.decodeFromString(cryptoJson_2.serializersModule.serializer<D>(), decrypted.decodeFromUByteArray()),
            cryptoJson_2.decodeFromString(cryptoJson_2.serializersModule.serializer<A>(), encryptedData.associatedData.data.decodeFromUByteArray())
        )
    }
}
