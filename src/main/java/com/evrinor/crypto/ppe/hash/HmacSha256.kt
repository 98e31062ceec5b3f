/*
 * Computes HMAC-SHA-256 of a string under a string key. Both strings are turned into bytes with
 * encodeToUByteArray, and the 32-byte MAC is returned as 64 hex characters.
 */
package com.evrinor.crypto.ppe.hash

import com.evrinor.kotlin.crypto.auth.Auth
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import kotlin.text.toHexString

object HmacSha256 {

    /** Hmac based on SHA-256
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun hmacSha256toHexString(
        input: String,
        key: String,
    ): String {
        val encryptedInput = Auth.authHmacSha256(
            input.encodeToUByteArray(),
            key.encodeToUByteArray(),
        ).toHexString()
        return encryptedInput
    }
}
