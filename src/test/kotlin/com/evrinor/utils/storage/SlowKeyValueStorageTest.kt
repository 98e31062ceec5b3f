/*
 * Checks that SlowKeyValueStorage keeps stored strings for a later instance with the same
 * arguments, reports a removed key as absent in each kind of lookup, and still works when the
 * .config folder under user.home is a symbolic link.
 */
package com.evrinor.utils.storage

import com.evrinor.utils.TestHome
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

class SlowKeyValueStorageTest {
    @Test
    fun valuesSurviveANewInstanceAndMissingKeysAreReported() {
        // Touching TestHome.folder points user.home at the temporary folder before the storage
        // works out where to write.
        TestHome.folder
        val first = SlowKeyValueStorage("kv", Json, "test")
        // The embedded quotes check that the value comes back unchanged after the storage's
        // encoding.
        first.storeString("greeting", "hello \"world\"")
        first.storeString("gone", "x")
        first.removeKey("gone")

        // A new instance has only what first wrote, so these reads show the values persisted and
        // the removal took effect.
        val second = SlowKeyValueStorage("kv", Json, "test")
        assertEquals("hello \"world\"", second.loadStringOrThrow("greeting"))
        assertEquals(setOf("greeting"), second.getAllKeys())
        assertNull(second.loadString("gone"))
        assertFalse(second.isKeyPresent("gone"))
        assertFailsWith<KeyNotPresentException> { second.loadStringOrThrow("gone") }
    }

    @Test
    fun valuesAreKeptWhenTheConfigFolderIsALink() {
        val home = createTempDirectory("linkedhome").toFile()
        Files.createSymbolicLink(File(home, ".config").toPath(), File(home, "dotfiles").apply { mkdir() }.toPath())
        val before = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            SlowKeyValueStorage("kv", Json, "test").storeString("greeting", "hello")
            assertEquals("hello", SlowKeyValueStorage("kv", Json, "test").loadStringOrThrow("greeting"))
        } finally {
            // user.home is restored so later tests in this JVM see TestHome's folder again.
            System.setProperty("user.home", before)
        }
    }
}
