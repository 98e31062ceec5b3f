/*
 * Decides at construction which in-memory key the local data uses. If codeVerifier is stored, the
 * given unlock code is hashed with the stored salt and checked, and the key is derived from the
 * second half of the hash. Otherwise a stored random key is reused or created. setNewAccessCode
 * and reset switch between these two modes by writing or removing the same storage entries that
 * init reads.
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
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.utils.conversion.toBase64String
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import com.evrinor.utils.storage.EncryptedKeyValueStorage
import com.evrinor.utils.storage.KeyValueStorage
import kotlinx.serialization.builtins.serializer

/**
 * "codeSet" goes to the plain storage, where AppUnlockCodeMechanism reads it before the app starts.
 * The code's salt and verifier, or the random key used while no code is set ("unsafeKeyKey"), stay
 * in the encrypted storage.
 *
 * The code is hashed (Argon2id) to 64 bytes: bytes 0..31 verify the code, bytes 32..63 are the key
 * material of the in-memory key, as in FakeAppLockManager.
 */
class AppLockManagerImpl(
    private val keyValueStorage: KeyValueStorage,
    private val encryptedStorage: EncryptedKeyValueStorage,
    appUnlockCode: String?
) : AppLockManager {
    /**
     * Set in init and replaced by setNewAccessCode and reset. getInMemoryKey returns whichever key
     * is current.
     */
    private var inMemoryKey: SymmetricAuthenticatedEncryptionKey
    /**
     * Listeners are kept in the order they were registered. The same listener added twice is
     * called twice.
     */
    private val listenerList = mutableListOf<(oldKey: SymmetricAuthenticatedEncryptionKey, newKey: SymmetricAuthenticatedEncryptionKey) -> Unit>()

    init {
        // The presence of codeVerifier alone decides that a code is set. codeSalt must then exist
        // too, or loadStringOrThrow throws.
        inMemoryKey = if (encryptedStorage.isKeyPresent("codeVerifier")) {
            val salt = PasswordHashSalt(encryptedStorage.loadStringOrThrow("codeSalt").ubyteArrayFromBase64String())
            val hashed = hash(appUnlockCode ?: throw RuntimeException("An unlock code is set but none was given"), salt)
            // Only bytes 0..31 are stored and compared. The key comes from bytes 32..63, which are
            // never written to storage.
            if (!hashed.passwordHash.sliceArray(0 until 32).contentEquals(encryptedStorage.loadStringOrThrow("codeVerifier").ubyteArrayFromBase64String())) {
                throw RuntimeException("Wrong unlock code")
            }
            deriveKey(hashed)
        } else {
            // Without a code, the stored random key is reused on every start. A new key is made
            // and stored only when none is stored.
            encryptedStorage.loadString("unsafeKeyKey")?.let { SymmetricAuthenticatedEncryptionKey(it.ubyteArrayFromBase64String()) }
                ?: newUnsafeKey()
        }
    }

    private fun hash(code: String, salt: PasswordHashSalt): SaltedHashedPassword =
        PasswordHashing.saltedHash(code, salt, 64, OpsLimit.INTERACTIVE, MemoryLimit.INTERACTIVE)

    private fun deriveKey(hashed: SaltedHashedPassword): SymmetricAuthenticatedEncryptionKey =
        KeyDerivation.deriveSymmetricAuthenticatedEncryptionKey(1u, "InMemory", KdfKey(hashed.passwordHash.sliceArray(32 until 64)))

    private fun newUnsafeKey(): SymmetricAuthenticatedEncryptionKey = SymmetricAuthenticatedEncryptionKey.randomKey().also {
        encryptedStorage.storeString("unsafeKeyKey", it.data.toBase64String())
    }

    override fun getInMemoryKey(): SymmetricAuthenticatedEncryptionKey = inMemoryKey

    override fun setNewAccessCode(userAccessCode: String) {
        // A fresh 16-byte salt on every call means that setting the same code again gives a
        // different verifier and key.
        val salt = PasswordHashSalt(LibsodiumRandom.buf(16))
        val hashed = hash(userAccessCode, salt)
        encryptedStorage.storeString("codeSalt", salt.data.toBase64String())
        encryptedStorage.storeString("codeVerifier", hashed.passwordHash.sliceArray(0 until 32).toBase64String())
        // Removing the random key means the next start takes the codeVerifier branch of init.
        encryptedStorage.removeKey("unsafeKeyKey")
        // codeSet is written as the JSON value true, using the plain storage's own Json.
        keyValueStorage.storeString("codeSet", keyValueStorage.providedJson().encodeToString(Boolean.serializer(), true))
        // The old key is captured before it is replaced, so each listener receives both the old
        // and the new key.
        val oldKey = inMemoryKey
        inMemoryKey = deriveKey(hashed)
        listenerList.forEach { it(oldKey, inMemoryKey) }
    }

    override suspend fun lockApp() {
        // The erased key stays in inMemoryKey; nothing here derives a new one.
        inMemoryKey.erase()
    }

    override fun listenForAccessCodeChange(onNewInMemoryKey: (oldKey: SymmetricAuthenticatedEncryptionKey, newKey: SymmetricAuthenticatedEncryptionKey) -> Unit) {
        listenerList.add(onNewInMemoryKey)
    }

    /**
     * Removing codeSalt and codeVerifier makes the next start take the random-key branch.
     * newUnsafeKey stores the new key under unsafeKeyKey.
     */
    override fun reset() {
        encryptedStorage.removeKey("codeSalt")
        encryptedStorage.removeKey("codeVerifier")
        keyValueStorage.removeKey("codeSet")
        inMemoryKey = newUnsafeKey()
    }
}
