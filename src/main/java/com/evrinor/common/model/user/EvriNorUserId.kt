/*
 * Models a user identifier as a string that must be exactly 45 characters for version 1, enforced
 * at construction, with a random generator and two fixed sentinel ids.
 */
package com.evrinor.common.model.user

import com.evrinor.common.model.general.Transmittable
import com.evrinor.kotlin.crypto.util.Base64Variants
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.utils.conversion.toBase64String
import kotlinx.serialization.Serializable

@Serializable
data class EvriNorUserId(
    override val id: String,
    override val version: UInt = 1u
) : EvriNorId, Transmittable {
    /**
     * Only version 1 is length-checked, so other versions accept any id while check() still
     * returns false for them.
     */
    init {
        if (version == 1u && this.id.length != 45) {
            throw RuntimeException("Invalid size! Expected ${45} but was ${this.id.length}")
        }
    }

    fun check(): Boolean {
        return version == 1u && this.id.length == 45
    }

    override fun stringForm(): String {
       return id
    }

    companion object {
        /**
         * Puts "h" before the URL-safe Base64 form of 32 random bytes from libsodium.
         */
        fun random(): EvriNorUserId {
            return EvriNorUserId("h${LibsodiumRandom.buf(32).toBase64String(Base64Variants.URLSAFE)}")
        }
        val SYSTEM = EvriNorUserId("-------------------SYSTEM--------------------")
        val INVALID = EvriNorUserId("-------------------INVALID-------------------")
    }
}
