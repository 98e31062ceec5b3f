package com.evrinor.common.client.util

import kotlin.math.roundToLong

private val fileSizeUnits = listOf("B", "KB", "MB", "GB", "TB")

/**
 * The size in the largest binary unit that keeps it at 1 or more, with one decimal: 1536 bytes
 * are "1.5 KB"; sizes under 1 KB are whole bytes, e.g. "512 B".
 */
fun getFormattedFileSize(sizeInBytes: ULong): String {
    var size = sizeInBytes.toDouble()
    var unit = 0
    while (size >= 1024 && unit < fileSizeUnits.lastIndex) {
        size /= 1024
        unit++
    }
    return if (unit == 0) "$sizeInBytes B" else "${(size * 10).roundToLong() / 10.0} ${fileSizeUnits[unit]}"
}
