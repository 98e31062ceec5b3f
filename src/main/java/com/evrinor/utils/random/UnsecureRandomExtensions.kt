package com.evrinor.utils.random

import com.evrinor.utils.conversion.toBase64String
import com.evrinor.kotlin.crypto.util.Base64Variants
import kotlin.random.Random
import kotlin.random.nextUBytes

/**
 * Random strings for names and identifiers that need no secrecy. Not for keys.
 */
object UnsecureRandomExtensions {
    private const val PRINTABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    fun unsecureRandomPrintableString(random: Random, length: Int): String {
        return (1..length).map { PRINTABLE[random.nextInt(PRINTABLE.length)] }.joinToString("")
    }

    /**
     * Base64 (URL-safe alphabet, no padding) of the given number of random bytes.
     */
    fun unsecureRandomUrlSafeBase64String(random: Random, byteCount: Int): String {
        return random.nextUBytes(byteCount).toBase64String(Base64Variants.URLSAFE_NO_PADDING)
    }
}
