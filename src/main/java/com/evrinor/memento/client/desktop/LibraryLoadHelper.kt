/*
 * Initializes libsodium for the desktop client by pointing JNA at a runtime/lib folder beside the
 * installed code, loading the platform's bundled libsodium, and handing the binding to
 * LibsodiumInitializer before marking CryptoInitializer as initialized. If loading fails with a
 * ResourceLoaderException or any Error, it falls back to CryptoInitializer.initialize(json)
 * instead.
 */
package com.evrinor.memento.client.desktop

import com.goterl.resourceloader.ResourceLoaderException
import com.goterl.resourceloader.SharedLibraryLoader
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.kotlin.crypto.JnaLibsodiumInterface
import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.sun.jna.Native
import com.sun.jna.Platform
import java.io.File
import kotlinx.serialization.json.Json

object LibraryLoadHelper {
    suspend fun cryptoInitWhenLibsMovedToSystem(json: Json) {
        try {
            System.loadLibrary("jnidispatch")
            // Goes two directories up from the code source, so for a jar at app/lib/client.jar the
            // base is app and libraries are looked up in app/runtime/lib/.
            val currentJarPath = File(LibraryLoadHelper::class.java.protectionDomain.codeSource.location.toURI())
                    .getParentFile()
                    .getParentFile()

            // These properties must be set before Native.load runs, since JNA reads them to find
            // the library on disk.
            System.setProperty("jna.debug_load", "true")
            System.setProperty("jna.library.path", currentJarPath.absolutePath + "/runtime/lib/")
            System.setProperty("jna.boot.library.path", currentJarPath.absolutePath + "/runtime/lib/")
            val libraryPathMessage = "new jna library path " + System.getProperty("jna.library.path")
            println(libraryPathMessage)
            // Picks the library name by OS and CPU; on Linux every ARM platform takes the arm64
            // name and everything else takes the x86-64 name.
            if (Platform.isMac()) {
                SharedLibraryLoader.get().loadSystemLibrary("dynamic-macos", JnaLibsodiumInterface::class.java)
            } else if (Platform.isLinux()) {
                if (Platform.isARM()) {
                    SharedLibraryLoader.get().loadSystemLibrary("dynamic-linux-arm64-libsodium", JnaLibsodiumInterface::class.java)
                } else {
                    SharedLibraryLoader.get().loadSystemLibrary("dynamic-linux-x86-64-libsodium", JnaLibsodiumInterface::class.java)
                }
            } else if (Platform.isWindows()) {
                SharedLibraryLoader.get().loadSystemLibrary("dynamic-msvc-x86-64-libsodium", JnaLibsodiumInterface::class.java)
            } else if (Platform.isAndroid()) {
                // Android loads nothing here, but Native.load and sodium_init below still run.
                File("irrelevant")
            } else {
                // A RuntimeException is neither a ResourceLoaderException nor an Error, so it
                // reaches the caller with no fallback.
                throw RuntimeException("Unknown platform")
            }
            val jnaLibsodiumInterface = Native.load(JnaLibsodiumInterface::class.java)
            jnaLibsodiumInterface.sodium_init()
            LibsodiumInitializer.setSodiumJna(jnaLibsodiumInterface)
            // Only flips false to true; if another path already set the flag, it stays true.
            CryptoInitializer.isInitialized().compareAndSet(false, true)
        } catch (e: ResourceLoaderException) {
            // Fall back to the regular initializer when the system library can't be loaded
            CryptoInitializer.initialize(json)
        } catch (error: Error) {
            // Errors such as UnsatisfiedLinkError from loadLibrary or Native.load are printed,
            // then the fallback initializer runs.
            error.printStackTrace()
            CryptoInitializer.initialize(json)
        }
    }
}
