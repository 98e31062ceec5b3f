/*
 * Holds the bytes of a crypto_box public key, with the length checked against
 * crypto_box_PUBLICKEYBYTES, and serializable through UByteArraySerializer.
 */
package com.evrinor.crypto.ppe.aead

import com.evrinor.crypto.ppe.utils.CryptoParameter
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.kotlin.crypto.box.crypto_box_PUBLICKEYBYTES
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

@Serializable
data class AsymmetricAuthenticatedEncryptionPublicKey internal constructor(
        @Serializable(UByteArraySerializer::class)
        override val data: UByteArray): CryptoParameter() {
    init {
        // Every instance passes this check, because the only constructor is internal and always
        // runs this init block.
        checkSize(data, SIZE_BYTES)
    }

    companion object {
        val SIZE_BYTES = crypto_box_PUBLICKEYBYTES
    }
}
