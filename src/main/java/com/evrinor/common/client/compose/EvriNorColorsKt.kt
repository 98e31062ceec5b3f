/*
 * Turns EvriNorColors into Compose Colors, optionally with the alpha byte set from an opacity of
 * 0–255.
 */
package com.evrinor.common.client.compose

import androidx.compose.ui.graphics.Color

val EvriNorColors.composeColor: Color get() = Color(hexLong)

fun EvriNorColors.composeColor(opacity: Int = 255): Color {
    // Negative values wrap to large unsigned ones, so this one test rejects both ends of the
    // range.
    if (opacity.toUInt() > 255u) {
        throw RuntimeException("Invalid opacity")
    }
    return if (opacity == 255) {
        Color(hexLong)
    } else {
        Color(hexString.substring(1).toLong(16) + (opacity.toLong() and 0xFFFFFFFFL) * 16777216) // this is (long)opacity << 24
    }
}
