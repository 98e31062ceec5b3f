/*
 * Holds a serializable location of a Google Drive file by id and MIME type, and maps Google Apps
 * MIME types to the Office or PNG format they are exported in. getExportExtension and
 * getExportLink cover the same MIME types, so the extension matches the format of the link chosen.
 * additionalExportExtension wraps the extension lookup.
 */
package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

@Serializable
data class GoogleDriveFileLocation(val fileId: String,
                                   val mimeType: String,
                                   val fileIsGoogleAppFile: Boolean = false,
                                   val fileExportLinks : Map<String, String>? = null,
                                   val parentNameForDescriptivePath: String = "") : MementoFileLocation() {

    override fun provideFileId(): String {
        return fileId
    }

    override fun provideDriveId(): String {
        return ""
    }

    /**
     * For example, a spreadsheet MIME type gives "xlsx"; any type not listed throws a
     * RuntimeException.
     */
    fun getExportExtension(): String {
        return when(mimeType) {
            "application/vnd.google-apps.document" -> "docx"
            "" -> fileExportLinks?.values?.firstOrNull() ?: throw RuntimeException("No file export links and google apps file")
            "application/vnd.google-apps.presentation" -> "pptx"
            "application/vnd.google-apps.spreadsheet" -> "xlsx"
            "application/vnd.google-apps.drawing" -> "png"
            else -> throw RuntimeException("mimeType not supported $mimeType")
        }
    }

    /**
     * Picks the link keyed by the target export MIME type; a null map or missing key throws a
     * NullPointerException.
     */
    fun getExportLink(): String {
        return when(mimeType) {
            "application/vnd.google-apps.document" -> fileExportLinks!!["application/vnd.openxmlformats-officedocument.wordprocessingml.document"]!!
            "application/vnd.google-apps.presentation" -> fileExportLinks!!["application/vnd.openxmlformats-officedocument.presentationml.presentation"]!!
            "application/vnd.google-apps.spreadsheet" -> fileExportLinks!!["application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"]!!
            "application/vnd.google-apps.drawing" -> fileExportLinks!!["image/png"]!!
            "" -> fileExportLinks?.values?.firstOrNull() ?: throw RuntimeException("No file export links and google apps file")
            else -> throw RuntimeException("mimeType not supported $mimeType")
        }
    }

    override fun provideDescriptivePath(): String {
        // For example, a parent name of "Photos" gives ".../Photos".
        return ".../$parentNameForDescriptivePath"
    }

    // Null when the mime type has no supported export extension
    override fun additionalExportExtension(): String? {
        return try {
            getExportExtension()
        } catch (exception: Exception) {
            null
        }
    }
}
