/*
 * Returns a per-application folder under the user's home .config directory, creating each level
 * when it is missing. It also tries to mark .config hidden where the file system supports DOS
 * attributes.
 */
package com.evrinor.utils

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

import java.nio.file.FileSystemException

object ConfigUtil {
    fun getConfigFolder(appName: String): File {
        val userHomeFolder = System.getProperty("user.home")
        // An empty user.home skips all folder creation, and the else branch returns a File built
        // from an empty path.
        if (userHomeFolder.isNotEmpty()) {
            val configFolder = File(userHomeFolder, ".config").also {
                if (!it.exists()) {
                    it.mkdir()
                }
            }
            // Try to mark the config folder as hidden on file systems with DOS attributes
            return File(configFolder, appName).also {
                if (!it.exists()) {
                    it.mkdir()
                }
            }.also {
                try {
                    // The hidden attribute is set on .config, not on the app folder, and this is
                    // attempted again on every call.
                    Files.setAttribute(configFolder.toPath(), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS)
                }
                catch (exception: Exception) {
                    // Only unsupported-attribute and file-system errors are ignored; any other
                    // exception, such as a SecurityException, reaches the caller.
                    if(exception is UnsupportedOperationException || exception is FileSystemException) {
                        //Ignore if OS doesn't support this
                    } else {
                        throw exception
                    }
                }
            }
        } else {
            return File("")
        }
    }
}
