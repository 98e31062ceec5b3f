/*
 * Converts unsigned byte arrays to and from base64 with java.util.Base64, and to and from UTF-8
 * text. Writing picks one of four variants, and reading accepts any of them.
 */
package com.evrinor.utils.conversion

import com.evrinor.kotlin.crypto.util.Base64Variants
import java.util.Base64

fun UByteArray.toBase64String(variant: Base64Variants = Base64Variants.ORIGINAL): String {
    // For example, [0xFF] gives "/w==" with ORIGINAL and "_w" with URLSAFE_NO_PADDING.
    val encoder = when (variant) {
        Base64Variants.ORIGINAL -> Base64.getEncoder()
        Base64Variants.ORIGINAL_NO_PADDING -> Base64.getEncoder().withoutPadding()
        Base64Variants.URLSAFE -> Base64.getUrlEncoder()
        Base64Variants.URLSAFE_NO_PADDING -> Base64.getUrlEncoder().withoutPadding()
    }
    return encoder.encodeToString(asByteArray())
}

/**
 * Reads base64 in the standard or the URL-safe alphabet, with or without padding.
 */
fun String.ubyteArrayFromBase64String(): UByteArray {
    // "_w" becomes "/w", then is padded to (2+3)/4*4 = 4 chars, giving "/w==". Input that is
    // already padded stays as it is. Invalid text makes the decoder throw
    // IllegalArgumentException.
    val standard = trim().replace('-', '+').replace('_', '/')
    return Base64.getDecoder().decode(standard.padEnd((standard.length + 3) / 4 * 4, '=')).asUByteArray()
}

fun String.encodeToUByteArray(): UByteArray = encodeToByteArray().asUByteArray()

/**
 * Malformed UTF-8 becomes replacement characters instead of throwing.
 */
fun UByteArray.decodeFromUByteArray(): String = asByteArray().decodeToString()
