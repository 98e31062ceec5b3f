/*
 * Tests EncryptedSlowKeyValueStorage end to end on disk. A stored string does not appear in plain
 * text in its file, and a new instance reads it back with the key part held in the OS keyring.
 * Opening fails while that keyring part is missing. A changed ciphertext byte makes opening fail
 * with the AEAD tamper exception. All instances use the name "vault" and "storagetest", so they
 * share one set of files.
 */
package com.evrinor.common.util.storage

import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.aead.SymmetricEncryptedData
import com.evrinor.kotlin.crypto.aead.AeadCorrupedOrTamperedDataException
import com.evrinor.utils.ConfigUtil
import com.evrinor.utils.TestHome
import com.evrinor.utils.storage.KeyNotPresentException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/**
 * Needs the OS keyring: on Linux a Secret Service (gnome-keyring) in the D-Bus session, as .ci/run
 * starts it.
 */
class EncryptedSlowKeyValueStorageTest {
    @Test
    fun valuesAreStoredEncryptedReadBackWithTheKeyringKeyAndTamperingIsRefused() {
        // Evaluated only for the effect of its initialization.
        TestHome.folder
        // Crypto has to be initialized before the storage encrypts or decrypts anything.
        CryptoInitializer.initialize(Json)
        val storage = EncryptedSlowKeyValueStorage("vault", Json, "storagetest")
        storage.storeString("token", "secret value")

        // Each key has its own file in a "vault-encrypted-kvstorage" folder under the
        // "evrinor-storagetest" config folder.
        val file = File(ConfigUtil.getConfigFolder("evrinor-storagetest"), "vault-encrypted-kvstorage/token.kvstorage")
        assertEquals(false, file.readText().contains("secret value"))
        val reopened = EncryptedSlowKeyValueStorage("vault", Json, "storagetest")
        assertEquals("secret value", reopened.loadStringOrThrow("token"))
        assertFailsWith<KeyNotPresentException> { reopened.loadStringOrThrow("missing") }

        // A keyring that gives no key leaves the stored entries' key unreplaced, to read them once it does.
        val key = reopened.getOsKeyringPart()!!
        reopened.deleteOsKeyringPart()
        // Constructing the storage fails while the keyring holds no part.
        assertFailsWith<RuntimeException> { EncryptedSlowKeyValueStorage("vault", Json, "storagetest") }
        // The failed attempt stored no new part.
        assertNull(reopened.getOsKeyringPart())
        // Restoring the saved part makes the existing entries readable again.
        reopened.storeOsKeyringPart(key)
        assertEquals("secret value", EncryptedSlowKeyValueStorage("vault", Json, "storagetest").loadStringOrThrow("token"))

        val serializer = SymmetricAuthenticatedEncryptionData.serializer(String.serializer(), NoAssociatedData.serializer())
        val stored = Json.decodeFromString(serializer, file.readText())
        // This adds 1 to the first ciphertext byte; toUByte wraps 255 to 0.
        val changed = stored.encryptedData.data.copyOf().also { it[0] = (it[0] + 1u).toUByte() }
        file.writeText(Json.encodeToString(serializer, stored.copy(encryptedData = SymmetricEncryptedData(changed))))
        // Opening the storage now fails with the tamper exception, as the assertion expects.
        assertFailsWith<AeadCorrupedOrTamperedDataException> { EncryptedSlowKeyValueStorage("vault", Json, "storagetest") }
    }
}
