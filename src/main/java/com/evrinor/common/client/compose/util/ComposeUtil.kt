/*
 * Adds two Modifier helpers: a key handler that runs a callback on a Shift+Backspace key-down, and
 * a drawing layer that fades the bottom edge of the content into a color.
 */
package com.evrinor.common.client.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor

@Composable
fun Modifier.onShiftAndBackspacePressed(onPressed: () -> Unit = {}): Modifier {
    // Key handler is remembered per onPressed callback
    val handler = remember(onPressed) {
        { event: KeyEvent ->
            if (
                event.isShiftPressed  &&
                event.key == Key.Backspace && event.type == KeyEventType.KeyDown
            ) {
                onPressed()
                // Returning true consumes the event; key-up, other keys or a missing Shift return
                // false, so the event keeps propagating.
                true
            } else {
                false
            }
        }
    }
    return this.onKeyEvent(handler)
}

fun Modifier.fadingBottom(
    topColor: Color = Color.Transparent,
    bottomColor: Color = EvriNorColors.Shade100.composeColor(),
    height: Dp = 60.dp
): Modifier {
    return this.then(
        Modifier.drawWithContent {
            val colors = listOf(topColor, bottomColor)

            // Content is drawn first so the gradient rect lands on top of it.
            drawContent()
            // The rect covers the whole node, and with default clamping the area above startY
            // takes topColor; for example, a 200px-tall node with 60dp at density 1 fades from
            // y=140 to y=200.
            drawRect(
                brush = Brush.verticalGradient(colors, startY = size.height - height.toPx(), endY = size.height)
            )
        }
    )
}
