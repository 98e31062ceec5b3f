/*
 * Chooses a small or a large layout from the box's constraints, counting height covered by the
 * keyboard as available.
 */
package com.evrinor.common.client.compose

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.util.LocalInsets

@Composable
fun BoxWithConstraintsScope.smallOrLarge(
    widthBreakpoint: Dp = 600.dp,
    ratioBreakpoint: Float = 2f,
    small: @Composable () -> Unit,
    large: @Composable () -> Unit
) {
    // Keyboard padding is added back so the on-screen keyboard doesn't change the layout choice
    val imePadding = LocalInsets.current.imePaddingValues.calculateBottomPadding()
    val ratio = this.maxWidth / (maxHeight + imePadding)
    // The layout is large when the box is wide and tall enough, or when it is very wide relative
    // to its height. For example, 800×300dp passes the first test (300 ≥ 600/2), and 500×200dp
    // passes the ratio test (2.5 ≥ 2).
    if (maxWidth >= widthBreakpoint && (maxHeight + imePadding) >= widthBreakpoint / 2) {
        large()
    } else if (ratio >= ratioBreakpoint) {
        large()
    } else {
        small()
    }
}
