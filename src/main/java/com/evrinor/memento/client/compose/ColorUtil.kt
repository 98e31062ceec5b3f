package com.evrinor.memento.client.compose

import androidx.compose.ui.graphics.Color
import com.evrinor.memento.common.ui.MementoColors

/**
 * Opacity must be 0..255; at 255 hexLong is used unchanged. Example: opacity 128 adds 0x80000000
 * above the RGB.
 */
fun MementoColors.composeColor(opacity: UInt = 255u): Color {
    if(opacity > 255u) {
        throw RuntimeException("Invalid opacity")
    }
    return if(opacity == 255u) {
        Color(getHexLong())
    } else {
        // Drops the first character so only the hex digits are parsed.
        val fullHex = hexString.substring(1)
        // opacity becomes the alpha byte above the RGB value
        Color(fullHex.toLong(16) + (opacity.toLong() * (16 * 16 * 16 * 16 * 16 * 16)))
    }
}

/** The call form composeColor(MementoColors.X) of the same colour. */
@JvmName("composeColorOf")
fun composeColor(color: MementoColors, opacity: UInt = 255u): Color = color.composeColor(opacity)
