/*
 * Holds the bytes of a crypto_box secret key, with the length checked against
 * crypto_box_SECRETKEYBYTES; unlike the public key and nonce, it has no @Serializable annotation.
 */
package com.evrinor.crypto.ppe.aead

import com.evrinor.crypto.ppe.utils.ConfidentialCryptoParameter
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.kotlin.crypto.box.crypto_box_SECRETKEYBYTES

data class AsymmetricAuthenticatedEncryptionSecretKey internal constructor(
        override val data: UByteArray) : ConfidentialCryptoParameter() {
    init {
        checkSize(data, SIZE_BYTES)
    }

    companion object {
        val SIZE_BYTES = crypto_box_SECRETKEYBYTES
    }
}
