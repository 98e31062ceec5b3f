/*
 * Picks a transferred item's final name: the function-supplied name, else the modification name,
 * else the original, optionally followed by an extra extension.
 */
package com.evrinor.memento.common.util

object FileItemTransferUtil {
    fun determineName(
        originalName: String,
        functionSuppliedNewName: String?,
        modificationSuppliedName: String?,
        additionalExtension: String?
    ): String {
        // The two override names are mutually exclusive.
        if (functionSuppliedNewName != null && modificationSuppliedName != null) {
            throw RuntimeException("Both function supplied and modification supplied names are present!")
        }
        val priorityChecked = functionSuppliedNewName ?: modificationSuppliedName ?: originalName
        // The extension is passed without its dot, so "report" with "zip" gives "report.zip".
        return if (additionalExtension != null) {
            "$priorityChecked.$additionalExtension"
        } else {
            priorityChecked
        }

    }
}
