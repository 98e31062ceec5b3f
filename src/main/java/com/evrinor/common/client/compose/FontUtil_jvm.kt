package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

@Composable
fun Font(
    name: String,
    resource: String,
    weight: FontWeight,
    style: FontStyle
): Font {
    // Only resource picks the file, so resource = "x" loads font/x.ttf from the classpath.
    return Font(
        resource = "font/$resource.ttf",
        weight = weight,
        style = style
    )
}
