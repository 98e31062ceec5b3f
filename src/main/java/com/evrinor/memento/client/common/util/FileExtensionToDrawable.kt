/*
 * Picks an icon for a file from its name or its extension. The two name-based overloads cut the
 * name at its last dot, lowercase the piece including the dot, and hand it to the string overload.
 * That overload checks a fixed list of exact extensions before the category sets from
 * FileExtensions, and falls back to the generic file icon.
 */
package com.evrinor.memento.client.common.util

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoSearchResult
import com.evrinor.memento.common.util.FileExtensions

object FileExtensionToDrawable {
     /**
      * Example: "Report.Final.PDF" has its last dot before "PDF", giving ".PDF", which is
      * lowercased to ".pdf" and gets the pdf icon. "README" has no dot and gets the file icon.
      * ".gitignore" yields the whole name as its extension, and a name ending in a dot yields just
      * ".".
      */
     fun getFileDrawable(file: MementoFile): EvriNorDrawable {
        val position =  file.name.lastIndexOf(".")
        return if (position > -1) {
            val extension = file.name.substring(position).lowercase()
            getFileDrawable(extension)
        } else {
            MementoDrawables.FileTypeDrawables.file
        }
    }
     /**
      * Same extraction as the MementoFile overload, applied to a search result's name.
      */
     fun getFileDrawable(searchResult: MementoSearchResult): EvriNorDrawable {
        val position =  searchResult.name.lastIndexOf(".")
        return if (position > -1) {
            val extension = searchResult.name.substring(position).lowercase()
            getFileDrawable(extension)
        } else {
            MementoDrawables.FileTypeDrawables.file
        }
    }

    /**
     * These sets are read once, when the object initializes. Lookups use the dotted, lowercased
     * string, so entries only match if they are stored in that form.
     */
    private val archiveExtensions = FileExtensions.archiveExtensions
    private val videoExtensions = FileExtensions.videoExtensions
    private val audioExtensions = FileExtensions.audioExtensions
    private val imagesExtensions = FileExtensions.imagesExtensions
    private val documentExtensions = FileExtensions.documentExtensions
    private val codeExtensions = FileExtensions.codeExtensions
    /**
     * Matching is case-sensitive and expects the leading dot, so direct callers must pass ".pdf",
     * not "PDF" or ".PDF".
     */
    fun getFileDrawable(extension: String): EvriNorDrawable {
        // The first true branch wins. Exact extensions are checked before the category sets, so
        // ".zip" or ".png" get their own icon even if a set also lists them. The category sets are
        // then tried in this order: archive, audio, code, document, image, video.
        return when {
            // Specific file extension icons first
            extension == ".zip" -> { MementoDrawables.FileTypeDrawables.zip }
            extension == ".pdf" -> { MementoDrawables.FileTypeDrawables.pdf }
            extension == ".c" -> { MementoDrawables.FileTypeDrawables.c }
            extension == ".cpp" -> { MementoDrawables.FileTypeDrawables.cpp }
            extension == ".cs" -> { MementoDrawables.FileTypeDrawables.c_sharp }
            extension == ".py" -> { MementoDrawables.FileTypeDrawables.py }
            extension == ".rs" -> { MementoDrawables.FileTypeDrawables.rs }
            extension == ".csv" -> { MementoDrawables.FileTypeDrawables.csv }
            extension == ".js" -> {
                MementoDrawables.FileTypeDrawables.js
            }
            extension == ".jsx" -> {
                MementoDrawables.FileTypeDrawables.jsx
            }
            extension == ".html" -> {
                MementoDrawables.FileTypeDrawables.html
            }
            extension == ".css" -> {
                MementoDrawables.FileTypeDrawables.css
            }
            extension == ".ts" -> { MementoDrawables.FileTypeDrawables.ts }
            extension == ".tsx" -> { MementoDrawables.FileTypeDrawables.tsx }
            extension == ".vue" -> { MementoDrawables.FileTypeDrawables.vue }
            extension == ".md" -> { MementoDrawables.FileTypeDrawables.md }
            extension == ".ppt" -> {
                MementoDrawables.FileTypeDrawables.ppt
            }
            extension == ".xls" -> { MementoDrawables.FileTypeDrawables.xls }
            extension == ".sql" -> { MementoDrawables.FileTypeDrawables.sql }
            extension == ".txt" -> { MementoDrawables.FileTypeDrawables.txt }
            extension == ".ini" -> { MementoDrawables.FileTypeDrawables.ini }
            extension == ".svg" -> { MementoDrawables.FileTypeDrawables.svg }
            extension == ".png" -> { MementoDrawables.FileTypeDrawables.png }
            extension == ".jpg" -> { MementoDrawables.FileTypeDrawables.jpg }
            // Categories
            archiveExtensions.contains(extension) -> { MementoDrawables.FileTypeDrawables.archive }
            audioExtensions.contains(extension) -> { MementoDrawables.FileTypeDrawables.audio }
            codeExtensions.contains(extension) -> { MementoDrawables.FileTypeDrawables.code }
            documentExtensions.contains(extension) -> { MementoDrawables.FileTypeDrawables.doc }
            imagesExtensions.contains(extension) -> { MementoDrawables.FileTypeDrawables.image }
            videoExtensions.contains(extension) -> { MementoDrawables.FileTypeDrawables.video }

            else -> { MementoDrawables.FileTypeDrawables.file }
        }
    }
}
