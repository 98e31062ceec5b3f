/*
 * Creates the local file if missing; an IOException comes back as a returned
 * LocalStorageIOException rather than a throw, and null means no error.
 */
package com.evrinor.memento.common.components

import java.io.File
import java.io.IOException

class UploadFileCreateCheck2(
    private val localFile: File
) {
    operator fun invoke(): LocalStorageIOException? {
        try {
            localFile.createNewFile()
        } catch (e: IOException) {
            return LocalStorageIOException(e.message ?: "No message")
        }
        return null
    }
}
