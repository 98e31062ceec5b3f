/*
 * Maps a file item to a FileType. Folders are recognised by their type. Any other item is
 * classified by the lowercased suffix after the last dot in its name, which is checked against
 * fixed extension sets in a set order.
 */
package com.evrinor.memento.common.util

import com.evrinor.memento.common.model.files.FileType
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder

object FileExtensionHelper {
    fun getFileType(item: MementoFileItem): FileType {
        return if (item is MementoFolder) {
            FileType.FOLDER
        } else {
            // Only the last dot counts, so "a.tar.gz" yields ".gz". The dot is kept because the
            // sets store entries with it, and a name with no dot is OTHER.
            val lastDot = item.name.lastIndexOf(".")
            if (lastDot > -1) {
                val extension = item.name.substring(lastDot).lowercase()
                getFileTypeFromExtension(extension)
            } else {
                FileType.OTHER
            }
        }
    }

    private val archiveExtensions = FileExtensions.archiveExtensions
    private val videoExtensions = FileExtensions.videoExtensions
    private val audioExtensions = FileExtensions.audioExtensions
    private val imagesExtensions = FileExtensions.imagesExtensions
    private val documentExtensions = FileExtensions.documentExtensions

    /**
     * Check order settles overlaps: ".3gp", ".m4p" and ".webm" resolve to VIDEO before AUDIO, and
     * ".raw" resolves to AUDIO before IMAGE. An unmatched suffix containing "pdf" becomes PDF.
     */
    private fun getFileTypeFromExtension(extension: String): FileType {
        return if (extension in archiveExtensions) {
            FileType.ARCHIVE
        } else if (extension in videoExtensions) {
            FileType.VIDEO
        } else if (extension in audioExtensions) {
            FileType.AUDIO
        } else if (extension in imagesExtensions) {
            FileType.IMAGE
        } else if (extension in documentExtensions) {
            FileType.DOCUMENT
        } else if (extension.contains("pdf", ignoreCase = true)) {
            FileType.PDF
        } else {
            FileType.OTHER
        }


    }
}
