// Stand-in for the maker's libsodium binding (com.evrinor.kotlin.crypto), which no registry serves.
// It has only the members that the program calls and hands the work to libsodium through
// com.goterl:lazysodium-java, which bundles libsodium for Linux x86-64 and arm64.
package com.evrinor.kotlin.crypto.auth

import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.goterl.lazysodium.interfaces.Auth.StateHMAC256

object Auth {
    /**
     * HMAC-SHA-256 of the message under a key of any length.
     */
    fun authHmacSha256(message: UByteArray, key: UByteArray): UByteArray {
        val sodium = LibsodiumInitializer.sodium
        val state = StateHMAC256()
        val out = ByteArray(32)
        sodium.crypto_auth_hmacsha256_init(state, key.asByteArray(), key.size)
        sodium.crypto_auth_hmacsha256_update(state, message.asByteArray(), message.size.toLong())
        sodium.crypto_auth_hmacsha256_final(state, out)
        return out.asUByteArray()
    }
}
