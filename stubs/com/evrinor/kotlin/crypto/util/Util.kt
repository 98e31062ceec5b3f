// Stand-in for the maker's libsodium binding (com.evrinor.kotlin.crypto), which no registry serves.
// It has only the members that the program calls and hands the work to libsodium through
// com.goterl:lazysodium-java, which bundles libsodium for Linux x86-64 and arm64.
package com.evrinor.kotlin.crypto.util

import com.evrinor.kotlin.crypto.LibsodiumInitializer

object LibsodiumRandom {
    fun buf(size: Int): UByteArray {
        val buffer = ByteArray(size)
        LibsodiumInitializer.sodium.randombytes_buf(buffer, size)
        return buffer.asUByteArray()
    }
}

object LibsodiumUtil {
    fun memzero(target: UByteArray) {
        LibsodiumInitializer.sodium.sodium_memzero(target.asByteArray(), target.size)
    }
}

fun String.encodeToUByteArray(): UByteArray = encodeToByteArray().asUByteArray()

fun UByteArray.decodeFromUByteArray(): String = asByteArray().decodeToString()
