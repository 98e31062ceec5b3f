/*
 * Spins the loading drawable: an infinite transition animates an angle from 0 to 360 degrees, and
 * the image is drawn at the requested size rotated by that angle.
 */
package com.evrinor.memento.client.compose.ui.util

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.identity.client.compose.drawables.IdentityDrawables

/**
 * The loading image at the given size, turning once a second for as long as it is shown.
 */
@Composable
fun LoadingMementoAnimation(size: Dp = 64.dp) {
    // Linear easing keeps the speed even. Each cycle restarts at 0 after 360, which looks the
    // same, so the turn has no visible jump. At 250 ms the angle is 90, and at 500 ms it is 180.
    val angle by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = LinearEasing))
    )
    Image(
        painter = IdentityDrawables.loading.asPainter(),
        contentDescription = IdentityDrawables.loading.description(),
        modifier = Modifier.size(size).rotate(angle)
    )
}
