package com.evrinor.common.client.compose.util

/**
 * Opens a file outside the application, with the program the platform gives it.
 */
interface ExternalFileHandler {
    /**
     * [fileId] is the file's id in its local drive, its path.
     */
    fun handleFile(fileId: String)
}
