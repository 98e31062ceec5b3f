/*
 * Wraps the 32-byte Ed25519 public key, passing its bytes to checkSize against that size on every
 * construction, and prints only a shortened Base64 form.
 */
package com.evrinor.crypto.ppe.signatures

import com.evrinor.crypto.ppe.utils.CryptoParameter
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

@Serializable
data class SignaturePublicKey(
    @Serializable(with = UByteArraySerializer::class)
    override val data: UByteArray) : CryptoParameter() {
    init {
        checkSize(data, CRYPTO_SIGNATURE_PUBLIC_KEY_SIZE)
    }

    override fun toString(): String {
        return data.partialBase64String()
    }
}
