/*
 * Groups file extensions into audio, image, video, document and spreadsheet lists, and checks
 * whether a search result's category is in a requested set. Each entry is lowercase and starts
 * with a dot. The category check relies only on the result's own getFileCategory, not on these
 * lists.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoSearchResult

object FileCategoryUtil {

    /**
     * Extensions keep the leading dot, so they compare against suffixes that include the dot.
     */
    val audioFileExtensions = listOf<String>(
        ".mp3",
        ".ogg",
        ".aac",
        ".flac",
        ".m4a",
        ".wma",
        ".wav"
    )

    val imageFileExtensions = listOf(
        ".avif",
        ".gif",
        ".jpg",
        ".jpeg",
        ".jfif",
        ".pjpeg",
        ".pjp",
        ".png",
        ".svg",
        ".webp",
        ".bmp",
        ".tiff",
        ".tif",
        ".psd",
        ".raw",
        ".ai"

    )

    val videoFileExtensions = listOf(
        ".mts",
        ".avi",
        ".mkv",
        ".mp4",
        ".vob",
        ".m4p",
        ".m4v",
        ".mpg",
        ".mpeg",
        ".ts",
        ".webm",
        ".m2ts",
        ".mov",
        ".wmv",
        ".rm",
        ".rmvb",
        ".3gp",
        ".3g2"
    )

    val documentFileExtensions = listOf(
        ".doc",
        ".docx",
        ".log",
        ".odt",
        ".pages",
        ".rtf",
        ".tex",
        ".txt",
        ".wpd"
    )

    val spreadsheetFileExtensions = listOf(
        ".xls",
        ".xlsx",
        ".numbers",
        ".ods",
        ".xlr"
    )

    /**
     * Returns true only when the item's category is in the set; an empty set always yields false.
     */
    fun fileIsInCategory(categories: Set<FileCategory>, item: MementoSearchResult): Boolean {
        val category = item.getFileCategory()
        return categories.contains(category)
    }
}
