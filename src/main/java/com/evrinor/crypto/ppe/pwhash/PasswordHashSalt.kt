/*
 * Holds salt bytes, serialized through the custom UByteArray serializer.
 */
package com.evrinor.crypto.ppe.pwhash

import com.evrinor.crypto.ppe.utils.CryptoParameter
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

@Serializable
data class PasswordHashSalt(@Serializable(UByteArraySerializer::class) override val data: UByteArray): CryptoParameter() {
    init {
        // Runs on each construction, checking the data against 16 bytes.
        checkSize(data, 16)
    }

    companion object
}
