/*
 * Draws a full-screen tinted box that catches taps and passes them to onClick, which does nothing
 * by default. The default tint is Primary900 at 30% alpha.
 */
package com.evrinor.common.client.compose.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor

@Composable
fun DialogBackground(backgroundColor: Color = EvriNorColors.Primary900.composeColor().copy(alpha = 0.3f), onClick: () -> Unit = {}) {
    Box(modifier = Modifier
        .fillMaxSize()
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onClick() })
        .background(backgroundColor)
    )
}
