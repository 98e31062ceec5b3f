package com.evrinor.common.client.compose.util

import java.awt.Desktop
import java.io.File

/**
 * Opens the file with the operating system's program for its type; throws when the desktop
 * cannot open files or the file does not exist.
 */
class PlatformExternalFileHandler : ExternalFileHandler {
    override fun handleFile(fileId: String) {
        Desktop.getDesktop().open(File(fileId))
    }
}
