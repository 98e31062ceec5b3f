package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

@Composable
actual fun Font(
    name: String,
    res: String,
    weight: FontWeight,
    style: FontStyle
): Font {
    // Only res picks the file, so res = "x" loads font/x.ttf from the classpath.
    return Font(
        resource = "font/$res.ttf",
        weight = weight,
        style = style
    )
}
