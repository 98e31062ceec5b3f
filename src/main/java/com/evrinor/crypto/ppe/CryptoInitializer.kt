/*
 * Setup runs once before crypto use: libsodium is started, the shared Json is set, and then the
 * flag is raised.
 */
package com.evrinor.crypto.ppe

import com.evrinor.crypto.ppe.utils.cryptoJsonReference
import com.evrinor.kotlin.crypto.LibsodiumInitializer
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.Json

/**
 * Starts libsodium and sets the Json that the crypto types serialize with.
 */
object CryptoInitializer {
    private val initialized: AtomicBoolean = atomic(false)

    fun initialize(json: Json) {
        LibsodiumInitializer.initialize()
        updateJson(json)
        // The flag is set last, so it reads true only after both steps returned.
        initialized.value = true
    }

    /**
     * Returns the atomic itself, so callers see later changes.
     */
    fun isInitialized(): AtomicBoolean = initialized

    /**
     * Can be called alone to swap the Json.
     */
    fun updateJson(json: Json) {
        cryptoJsonReference.value = json
    }
}
