/*
 * Serializable location keyed by drive and file IDs, returned as stored, with no export extension
 * and a readable path derived from the path.
 */
package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

@Serializable
data class OneDriveFileLocation(
    val driveId: String,
    val fileId: String,
    val path: String
) : MementoFileLocation() {


    override fun provideFileId(): String {
        return fileId
    }

    override fun provideDriveId(): String {
        return driveId
    }

    override fun additionalExportExtension(): String? {
        return null
    }

    override fun provideDescriptivePath(): String {
        // Keeps the text after the first colon, or the whole path if none; "/drive/root:" leaves
        // nothing, shown as "/".
        return path.substringAfter(":").let {
            if (it.isEmpty()) {
                "/"
            } else {
                it
            }
        }
    }
}
