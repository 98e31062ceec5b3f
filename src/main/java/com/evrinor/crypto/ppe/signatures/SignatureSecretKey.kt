package com.evrinor.crypto.ppe.signatures

import com.evrinor.crypto.ppe.utils.ConfidentialCryptoParameter
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

/**
 * An Ed25519 secret key in libsodium's layout: the 32-byte seed followed by the public key.
 */
@Serializable
data class SignatureSecretKey(
    @Serializable(with = UByteArraySerializer::class)
    override val data: UByteArray
) : ConfidentialCryptoParameter() {
    init {
        checkSize(data, CRYPTO_SIGNATURE_SECRET_KEY_SIZE)
    }

    override fun toString(): String = super.toString()
}
