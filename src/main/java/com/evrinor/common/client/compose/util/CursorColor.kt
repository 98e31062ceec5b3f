package com.evrinor.common.client.compose.util

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor

/**
 * The brush of a text field's cursor: the primary colour while [visible], else transparent.
 */
fun cursorColor(visible: Boolean): Brush =
    SolidColor(if (visible) EvriNorColors.Primary500.composeColor() else Color.Transparent)
