/*
 * Provides a test lock manager whose in-memory key comes from a fixed access code rather than user
 * input. The companion hashes that code once into a 64-byte salted hash, and each instance hashes
 * it again, checks the first 32 bytes against the companion's copy and derives its key from the
 * last 32 bytes. The key is held in a mutable field that setNewAccessCode replaces and lockApp
 * erases.
 */
package com.evrinor.common.client.components

import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.kdf.KdfKey
import com.evrinor.crypto.ppe.kdf.KeyDerivation
import com.evrinor.crypto.ppe.pwhash.MemoryLimit
import com.evrinor.crypto.ppe.pwhash.OpsLimit
import com.evrinor.crypto.ppe.pwhash.PasswordHashSalt
import com.evrinor.crypto.ppe.pwhash.PasswordHashing
import com.evrinor.crypto.ppe.pwhash.SaltedHashedPassword

class FakeAppLockManager : AppLockManager {
    var inMemorySymmetricKey: SymmetricAuthenticatedEncryptionKey
    var listenerList: MutableList<(oldKey: SymmetricAuthenticatedEncryptionKey, newKey: SymmetricAuthenticatedEncryptionKey) -> Unit> = arrayListOf()

    companion object {
        var hashed: SaltedHashedPassword
        val salt: PasswordHashSalt = PasswordHashSalt(
            ubyteArrayOf(
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte(),
                0x00u.toUByte()
            )
        )

        val userAccessCode = "1"

        init {
            hashed = PasswordHashing.saltedHash(
                userAccessCode,
                salt,
                64,
                OpsLimit.MIN,
                MemoryLimit.MIN
            )
        }
        // Must stay below the init block, because companion initializers run in declaration order
        // and hashed is only assigned there. The range 0..31 covers the same bytes as the
        // instance's 0 until 32 slice.
        val expectedHash = hashed.passwordHash.sliceArray(0..31)
    }

    init {
        val hashed = PasswordHashing.saltedHash(
            userAccessCode,
            salt,
            64,
            OpsLimit.MIN,
            MemoryLimit.MIN
        )
        val providedHash = hashed.passwordHash.sliceArray(0 until 32)
        // On a mismatch, construction fails with a RuntimeException and no key is derived.
        if (providedHash.contentEquals(expectedHash)) {
            // Of the 64 hash bytes, 0..31 serve only for the check above and 32..63 become the KDF
            // key, derived with subkey id 1 and context "InMemory".
            inMemorySymmetricKey = KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(
                1u,
                "InMemory",
                KdfKey(hashed.passwordHash.sliceArray(32 until 64))
            )

        } else {
            throw RuntimeException()
        }
    }

    override fun setNewAccessCode(userAccessCode: String) {
        hashed = PasswordHashing.saltedHash(
            FakeAppLockManager.userAccessCode,
            salt,
            64,
            OpsLimit.MIN,
            MemoryLimit.MIN
        )
        inMemorySymmetricKey = KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(
            1u,
            "InMemory",
        KdfKey(hashed.passwordHash.sliceArray(32 until 64))
        )
    }

    override fun getInMemoryKey(): SymmetricAuthenticatedEncryptionKey {
        return inMemorySymmetricKey
    }

    override suspend fun lockApp() {
        // The field is not replaced here, so getInMemoryKey still returns this same object
        // afterwards.
        inMemorySymmetricKey.erase()
    }

    override fun listenForAccessCodeChange(onNewInMemoryKey: (oldKey: SymmetricAuthenticatedEncryptionKey, newKey: SymmetricAuthenticatedEncryptionKey) -> Unit) {
        listenerList.add(onNewInMemoryKey)
    }

    override fun reset() {
        TODO("Not yet implemented")
    }
}
