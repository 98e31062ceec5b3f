package com.evrinor.crypto.ppe.pwhash

import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import com.sun.jna.NativeLong

/**
 * A password hashed with Argon2id under its salt.
 */
data class SaltedHashedPassword(val passwordHash: UByteArray, val salt: PasswordHashSalt)

object PasswordHashing {
    private const val ALGORITHM_ARGON2ID13 = 2

    /**
     * The same password, salt and limits always give the same hash of the given length.
     */
    fun saltedHash(password: String, salt: PasswordHashSalt, hashLength: Int, opsLimit: OpsLimit, memoryLimit: MemoryLimit): SaltedHashedPassword {
        val passwordBytes = password.encodeToUByteArray().asByteArray()
        val out = ByteArray(hashLength)
        val result = LibsodiumInitializer.sodium.crypto_pwhash(
            out, hashLength.toLong(), passwordBytes, passwordBytes.size.toLong(), salt.data.asByteArray(),
            opsLimit.optToUse.toLong(), NativeLong(memoryLimit.bytesToUse.toLong()), ALGORITHM_ARGON2ID13
        )
        check(result == 0) { "Password hashing failed (out of memory)" }
        return SaltedHashedPassword(out.asUByteArray(), salt)
    }
}
