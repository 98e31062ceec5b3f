/*
 * Checks that the encryption persistor reads values back after a restart and keeps a stored null
 * as null. It must write no plaintext to its storage folder and throw
 * ValueNotPresentInStorageException for a key that was never stored.
 */
package com.evrinor.common.client.components

import com.evrinor.common.client.clientTestDI
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.components.ValueNotPresentInStorageException
import com.evrinor.utils.ConfigUtil
import kotlinx.coroutines.runBlocking
import org.kodein.di.direct
import org.kodein.di.instance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class EncryptionPersistorImplTest {
    @Test
    fun valuesAreStoredEncryptedAndReadBackAfterARestart() = runBlocking<Unit> {
        val persistor = clientTestDI("persistortest").direct.instance<EncryptionPersistor>()
        persistor.storeStringValue("greeting", "hello there")
        persistor.storeStringValue("nothing", null)
        assertEquals(null, persistor.getStringValue("nothing"))
        persistor.syncToStorageImmediately(blockUntilDone = true)

        // The folder is named from the storage name and the TEST environment that clientTestDI
        // selects. No file in it may contain the stored text as plaintext.
        val folder = File(ConfigUtil.getConfigFolder("evrinor-persistortest"), "persistortest-TEST-EncryptedWhenStored-kvstorage")
        assertFalse(folder.listFiles()!!.any { it.readText().contains("hello there") })

        val restarted = clientTestDI("persistortest").direct.instance<EncryptionPersistor>()
        assertEquals("hello there", restarted.getStringValue("greeting"))
        assertEquals(null, restarted.getStringValue("nothing"))
        // A key that was never stored throws, unlike a key stored as null, which reads back as
        // null.
        assertFailsWith<ValueNotPresentInStorageException> { restarted.getStringValue("missing") }
    }
}
