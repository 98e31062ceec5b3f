package com.evrinor.common.client.components

import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey

/**
 * Holds the in-memory key that the local data is encrypted with. With an unlock code set the key is
 * derived from the code; without one it is a random key kept in the OS-protected storage.
 */
interface AppLockManager {
    fun getInMemoryKey(): SymmetricAuthenticatedEncryptionKey

    /**
     * Derives a new in-memory key from the code and hands the old and the new key to every listener.
     */
    fun setNewAccessCode(userAccessCode: String)

    suspend fun lockApp()

    fun listenForAccessCodeChange(onNewInMemoryKey: (oldKey: SymmetricAuthenticatedEncryptionKey, newKey: SymmetricAuthenticatedEncryptionKey) -> Unit)

    /**
     * Drops the unlock code and starts over with a new random key.
     */
    fun reset()
}
