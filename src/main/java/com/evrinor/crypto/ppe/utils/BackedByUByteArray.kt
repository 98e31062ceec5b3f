/*
 * Gives byte-backed values a data property with a default Base64 rendering, plus an interface for
 * types that serialize themselves to raw bytes.
 */
package com.evrinor.crypto.ppe.utils

import com.evrinor.utils.conversion.toBase64String

interface BackedByUByteArray {
    val data: UByteArray

    fun toBase64String(): String = data.toBase64String()
}

object UByteArraySerialization {
    interface SerializableToUByteArray<T> {
        fun serializeToUByteArray(): UByteArray
    }
}
