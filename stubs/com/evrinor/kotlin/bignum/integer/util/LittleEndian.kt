// Stand-in for the maker's big-number library (com.evrinor.kotlin.bignum), which no registry
// serves: the byte conversions that the program calls.
package com.evrinor.kotlin.bignum.integer.util

fun ULong.toLittleEndianUByteArray(): UByteArray = UByteArray(8) { (this shr (8 * it)).toUByte() }

fun UInt.toLittleEndianUByteArray(): UByteArray = UByteArray(4) { (this shr (8 * it)).toUByte() }
