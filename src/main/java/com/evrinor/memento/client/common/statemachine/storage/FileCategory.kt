/*
 * Assigns a FileCategory from the final extension of a file's name, once for search results and
 * once, identically, for file items. Each lowercases the text from the last dot onward and tests
 * it against FileCategoryUtil's sets in a fixed order, so the first matching set wins. A name with
 * no dot falls to OTHER.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoSearchResult

/** The kinds of file a search can be narrowed to; getFileCategory tells an item's by its extension. */
enum class FileCategory { AUDIO, VIDEO, IMAGE, DOCUMENT, SPREADSHEET, PDF, OTHER }

fun MementoSearchResult.getFileCategory(): FileCategory {
    // The last dot is used, so "backup.tar.GZ" gives ".gz". A leading dot, as in ".profile", gives
    // index 0 and is still treated as an extension.
    val lastDotIndex = name.lastIndexOf(".")
    if (lastDotIndex > -1) {
        val extension = name.substring(lastDotIndex).lowercase()
        return when {
            FileCategoryUtil.audioFileExtensions.contains(extension) -> FileCategory.AUDIO
            FileCategoryUtil.videoFileExtensions.contains(extension) -> FileCategory.VIDEO
            FileCategoryUtil.imageFileExtensions.contains(extension) -> FileCategory.IMAGE
            FileCategoryUtil.documentFileExtensions.contains(extension) -> FileCategory.DOCUMENT
            FileCategoryUtil.spreadsheetFileExtensions.contains(extension) -> FileCategory.SPREADSHEET
            // PDF is a direct comparison placed after every set, so it applies only when no set
            // contains ".pdf".
            extension == ".pdf" -> FileCategory.PDF
            else -> FileCategory.OTHER
        }
    } else {
        return FileCategory.OTHER
    }
}

/**
 * Same logic applied to MementoFileItem.name, so both versions give the same category for the same
 * name.
 */
fun MementoFileItem.getFileCategory(): FileCategory {
    val lastDotIndex = name.lastIndexOf(".")
    if (lastDotIndex > -1) {
        val extension = name.substring(lastDotIndex).lowercase()
        return when {
            FileCategoryUtil.audioFileExtensions.contains(extension) -> FileCategory.AUDIO
            FileCategoryUtil.videoFileExtensions.contains(extension) -> FileCategory.VIDEO
            FileCategoryUtil.imageFileExtensions.contains(extension) -> FileCategory.IMAGE
            FileCategoryUtil.documentFileExtensions.contains(extension) -> FileCategory.DOCUMENT
            FileCategoryUtil.spreadsheetFileExtensions.contains(extension) -> FileCategory.SPREADSHEET
            extension == ".pdf" -> FileCategory.PDF
            else -> FileCategory.OTHER
        }
    } else {
        return FileCategory.OTHER
    }
}
