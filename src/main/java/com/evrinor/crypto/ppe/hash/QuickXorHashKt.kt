/*
 * Converts between ULong arrays and little-endian byte arrays, with eight bytes per value in array
 * order.
 */
@file:JvmName("QuickXorHashKt")

package com.evrinor.crypto.ppe.hash

import com.evrinor.kotlin.bignum.integer.util.toLittleEndianUByteArray

fun ULongArray.toLittleEndianUByteArray(): UByteArray {
    val result = UByteArray(size * 8)

    for (i in this.indices) {
        val converted = this[i].toLittleEndianUByteArray()
        for (j in 0 until 8) {
            result[i*8+j] = converted[j]
        }
    }

    return result
}

/**
 * Reads eight bytes starting at position, with byte k filling bits 8k to 8k+7. position + 7 must
 * be a valid index.
 */
fun UByteArray.fromLittleEndianArrayToULongWithPosition(position: Int): ULong {
    var ulong:ULong = 0u
    repeat(8) {
        ulong = ulong.or(this[position + it].toULong() shl (8 * it))
    }
    return ulong
}

fun UByteArray.fromLittleEndianToULongArray(): ULongArray {
    // Lengths that are not a multiple of eight are refused rather than truncated.
    if (size % 8 != 0) {
        throw RuntimeException("Invalid size (not divisible by 8)")
    }

    val arraySize = size / 8

    return ULongArray(arraySize) {
        this@fromLittleEndianToULongArray.fromLittleEndianArrayToULongWithPosition(it * 8)
    }
}
