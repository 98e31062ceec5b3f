/*
 * Signs and verifies values with Ed25519 through libsodium, keeping signed data in combined form:
 * the signature followed by the message bytes. A value goes to JSON text with cryptoJson_2, then
 * to bytes, and signString or detachedSign signs those bytes with the secret key. Verification
 * runs the other way: verifyAndReturnDataAsArray checks and strips the signature,
 * verifyAndReturnDataAsString turns the bytes back into text, and the reified helpers decode the
 * JSON. The generic functions are inline so the serializer for the type is resolved at the call
 * site.
 */
package com.evrinor.crypto.ppe.signatures

import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.kotlin.crypto.util.decodeFromUByteArray
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import com.evrinor.utils.conversion.toBase64String
import kotlinx.serialization.serializer

val CRYPTO_SIGNATURE_PUBLIC_KEY_SIZE = 32
val CRYPTO_SIGNATURE_SECRET_KEY_SIZE = 64

/**
 * Builds a short label from the first and last 8 Base64 characters, so the Base64 text must be at
 * least 8 characters long; a 32-byte key gives 44 characters, shown as characters 0–7 and 36–43.
 */
fun UByteArray.partialBase64String(): String {
    val base64String = this.toBase64String()
    return "[" + base64String.slice(0..7) + "..." + base64String.slice(base64String.length - 8 until base64String.length) + "]"
}

/**
 * Does the same as CryptoSignature.verifyAndReturnData, written as an extension on the signed
 * value.
 */
inline fun <reified SignedType> SignedData<SignedType>.verify(signingKey: SignaturePublicKey): SignedType {
    val stringData = CryptoSignature.verifyAndReturnDataAsString(this, signingKey)
    return cryptoJson_2.decodeFromString(cryptoJson_2.serializersModule.serializer<SignedType>(), stringData)
}

/**
 * Length of an Ed25519 signature, which is the prefix of the combined form.
 */
private const val CRYPTO_SIGNATURE_BYTES = 64

/**
 * Ed25519 signatures. Signed data is in libsodium's combined form: the 64-byte signature followed by
 * the message, which is the JSON text (cryptoJson_2) of the signed value.
 */
object CryptoSignature {
    /**
     * Makes a random key pair, with the buffers sized for what libsodium writes into them.
     */
    fun generateKeyPair(): SignatureKeyPair {
        val publicKey = ByteArray(CRYPTO_SIGNATURE_PUBLIC_KEY_SIZE)
        val secretKey = ByteArray(CRYPTO_SIGNATURE_SECRET_KEY_SIZE)
        LibsodiumInitializer.sodium.crypto_sign_keypair(publicKey, secretKey)
        return SignatureKeyPair(SignaturePublicKey(publicKey.asUByteArray()), SignatureSecretKey(secretKey.asUByteArray()))
    }

    /**
     * The key pair that grows from a 32-byte seed: the same seed always gives the same pair.
     */
    fun generateKeyPair(seed: UByteArray): SignatureKeyPair {
        val publicKey = ByteArray(CRYPTO_SIGNATURE_PUBLIC_KEY_SIZE)
        val secretKey = ByteArray(CRYPTO_SIGNATURE_SECRET_KEY_SIZE)
        LibsodiumInitializer.sodium.crypto_sign_seed_keypair(publicKey, secretKey, seed.asByteArray())
        return SignatureKeyPair(SignaturePublicKey(publicKey.asUByteArray()), SignatureSecretKey(secretKey.asUByteArray()))
    }

    /**
     * The output buffer holds the signature plus the message, so a 10-byte message gives 74 bytes;
     * null skips the signed-length output.
     */
    fun signString(data: String, secretKey: SignatureSecretKey): SignedData<String> {
        val message = data.encodeToUByteArray().asByteArray()
        val signed = ByteArray(message.size + CRYPTO_SIGNATURE_BYTES)
        LibsodiumInitializer.sodium.crypto_sign(signed, null, message, message.size.toLong(), secretKey.data.asByteArray())
        return SignedData(signed.asUByteArray())
    }

    /**
     * The cast only relabels the type parameter, which records what the signed JSON should decode
     * to.
     */
    inline fun <reified T> sign(data: T, secretKey: SignatureSecretKey): SignedData<T> {
        @Suppress("UNCHECKED_CAST")
        return signString(cryptoJson_2.encodeToString(cryptoJson_2.serializersModule.serializer<T>(), data), secretKey) as SignedData<T>
    }

    /**
     * Returns only the 64-byte signature, so the verifier must be given the exact same string
     * separately.
     */
    fun detachedSign(data: String, secretKey: SignatureSecretKey): DetachedSignature {
        val message = data.encodeToUByteArray().asByteArray()
        val signature = ByteArray(CRYPTO_SIGNATURE_BYTES)
        LibsodiumInitializer.sodium.crypto_sign_detached(signature, null, message, message.size.toLong(), secretKey.data.asByteArray())
        return DetachedSignature(signature.asUByteArray())
    }

    /**
     * Throws CryptoSignatureValidationFailed unless the data was signed by the public key's owner.
     */
    fun verifyAndReturnDataAsArray(signedData: SignedData<*>, publicKey: SignaturePublicKey): UByteArray {
        val signed = signedData.data.asByteArray()
        // Anything shorter cannot hold a signature, and it would also make the message size below
        // negative.
        if (signed.size < CRYPTO_SIGNATURE_BYTES) {
            throw CryptoSignatureValidationFailed()
        }
        val message = ByteArray(signed.size - CRYPTO_SIGNATURE_BYTES)
        // A nonzero result means the signature does not match this public key or the data was
        // altered.
        if (LibsodiumInitializer.sodium.crypto_sign_open(message, null, signed, signed.size.toLong(), publicKey.data.asByteArray()) != 0) {
            throw CryptoSignatureValidationFailed()
        }
        return message.asUByteArray()
    }

    fun verifyAndReturnDataAsString(signedData: SignedData<*>, publicKey: SignaturePublicKey): String {
        return verifyAndReturnDataAsArray(signedData, publicKey).decodeFromUByteArray()
    }

    /**
     * Reverses sign, decoding the verified JSON with the serializer for T.
     */
    inline fun <reified T> verifyAndReturnData(signedData: SignedData<T>, publicKey: SignaturePublicKey): T {
        return cryptoJson_2.decodeFromString(cryptoJson_2.serializersModule.serializer<T>(), verifyAndReturnDataAsString(signedData, publicKey))
    }
}
