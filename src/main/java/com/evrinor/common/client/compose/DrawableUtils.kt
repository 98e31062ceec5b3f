/*
 * Supplies Compose helpers. asPainter loads an EvriNorDrawable through a one-item DrawableResource
 * built from its resource path. betterClickable attaches a bare tap detector in place of a full
 * clickable modifier. The file also holds top-level mutable values shared across the process.
 */
package com.evrinor.common.client.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import com.evrinor.common.client.compose.util.IntervalTracker
import com.evrinor.common.ui.EvriNorDrawable
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.painterResource

// Builds a single-item drawable resource directly from the drawable's compose resource path
@OptIn(InternalResourceApi::class)
@Composable
fun EvriNorDrawable.asPainter(): Painter = painterResource(
    DrawableResource(
        composeResourcePath,
        setOf(ResourceItem(emptySet(), composeResourcePath, -1, -1))
    )
)

@Composable
fun Modifier.betterClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit
): Modifier {
    // The tap handler is recreated only when onClick changes
    val tapHandler: suspend PointerInputScope.() -> Unit = remember(onClick) {
        {
            // Only onTap is supplied, so a press that ends as a tap calls onClick, and no visual
            // indication is drawn.
            detectTapGestures(onTap = { onClick() })
        }
    }
    // Keying pointerInput on the receiver and tapHandler restarts detection whenever onClick
    // changes. When disabled, the receiver is returned untouched, so no handler is installed.
    return if (enabled) pointerInput(this, tapHandler) else this
}

/**
 * Process-wide mutable counter starting at zero, shared by all callers.
 */
var counter = 0

val painterIntervalTracker = IntervalTracker()

var totalWait: ULong = 0uL
