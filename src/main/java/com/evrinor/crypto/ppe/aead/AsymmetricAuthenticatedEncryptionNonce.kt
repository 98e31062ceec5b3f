/*
 * Holds the bytes of a crypto_box nonce, checked against crypto_box_NONCEBYTES and made
 * serializable through UByteArraySerializer.
 */
package com.evrinor.crypto.ppe.aead

import com.evrinor.crypto.ppe.utils.CryptoNonce
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.kotlin.crypto.box.crypto_box_NONCEBYTES
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

@Serializable
class AsymmetricAuthenticatedEncryptionNonce internal constructor(
        @Serializable(UByteArraySerializer::class)
        override internal val data: UByteArray): CryptoNonce() {
    init {
        // The size is checked once, here; data is a val, so the reference is never reassigned
        // after this check.
        checkSize(data, SIZE_BYTES)
    }

    companion object {
        val SIZE_BYTES = crypto_box_NONCEBYTES
    }
}
