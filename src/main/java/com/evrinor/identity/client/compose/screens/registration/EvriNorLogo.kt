/*
 * Draws the primary identity logo as a 48 dp image inset 24 dp from the start and 16 dp from the
 * top.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.identity.client.compose.drawables.IdentityDrawables

/**
 * The logo at the top of a screen.
 */
@Composable
fun EvriNorLogo() {
    // The content description comes from the same drawable, so the logo always carries its own
    // accessible label.
    Image(
        painter = IdentityDrawables.primaryLogo.asPainter(),
        contentDescription = IdentityDrawables.primaryLogo.description(),
        modifier = Modifier.padding(start = 24.dp, top = 16.dp).size(48.dp)
    )
}
