/*
 * Opens a stream on the local file, appending when a uri is given and truncating when uri is null.
 */
package com.evrinor.memento.common.components

import java.io.File
import java.io.FileOutputStream

class UploadFileOpenStream2(
    private val localFile: File,
    private val uri: String?
) {
    operator fun invoke(): FileOutputStream {
        return FileOutputStream(localFile, uri != null)
    }
}
