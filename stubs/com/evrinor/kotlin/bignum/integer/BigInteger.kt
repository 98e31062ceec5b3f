// Stand-in for the maker's big-number library (com.evrinor.kotlin.bignum), which no registry
// serves. It has only the members that the program calls and hands the work to java.math.BigInteger.
package com.evrinor.kotlin.bignum.integer

class BigInteger(private val value: java.math.BigInteger) {
    fun pow(exponent: Int): BigInteger = BigInteger(value.pow(exponent))

    /**
     * With exactRequired, a value that does not fit a Long throws ArithmeticException instead of
     * being cut to its low 64 bits.
     */
    fun longValue(exactRequired: Boolean): Long = if (exactRequired) value.longValueExact() else value.toLong()
}

fun Int.toBigInteger(): BigInteger = BigInteger(java.math.BigInteger.valueOf(toLong()))
