package com.evrinor.crypto.ppe.aead

import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

/**
 * Data encrypted to a public key (crypto_box), with the nonce it was encrypted under.
 */
@Serializable
data class AsymmetricAuthenticatedEncryptedData(
    @Serializable(with = UByteArraySerializer::class)
    val encryptedData: UByteArray,
    val nonce: AsymmetricAuthenticatedEncryptionNonce
)
