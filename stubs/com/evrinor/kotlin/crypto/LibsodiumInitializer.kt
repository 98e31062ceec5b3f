// Stand-in for the maker's libsodium binding (com.evrinor.kotlin.crypto), which no registry serves.
// It has only the members that the program calls and hands the work to libsodium through
// com.goterl:lazysodium-java, which bundles libsodium for Linux x86-64 and arm64.
package com.evrinor.kotlin.crypto

import com.goterl.lazysodium.SodiumJava

object LibsodiumInitializer {
    /**
     * The libsodium that every call of this binding goes to; loading it runs sodium_init().
     */
    internal val sodium: SodiumJava by lazy {
        SodiumJava().also {
            check(it.sodium_init() >= 0) { "libsodium failed to initialize" }
        }
    }

    fun initialize() {
        sodium
    }

    /**
     * Called once the caller has loaded and initialized a system libsodium itself. This binding
     * keeps working through the libsodium that lazysodium loads.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setSodiumJna(sodiumJna: JnaLibsodiumInterface) {
        sodium
    }
}
