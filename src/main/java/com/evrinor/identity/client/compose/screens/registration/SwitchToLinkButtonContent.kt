/*
 * Lays out, inside a row, the localized switch-to-link label and then a right-arrow image whose
 * size follows a caller-held flag.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.identity.common.localization.IdentityStrings

/**
 * Reading showImage.value during composition subscribes to it, so when the caller flips the flag,
 * this content recomposes and resizes the arrow.
 */
@Composable
fun RowScope.SwitchToLinkButtonContent(showImage: MutableState<Boolean>) {
    Text(
        text = IdentityStrings.registerOrAddDeviceScreenStrings.switchToLinkButtonText,
        fontSize = 16.sp
    )
    // The arrow's content description is taken from the same drawable as its painter.
    Image(
        painter = IdentityDrawables.arrowRightLarge.asPainter(),
        contentDescription = IdentityDrawables.arrowRightLarge.description(),
        modifier = Modifier.padding(start = 8.dp)
            .size(
                size = if (showImage.value) {
                    // With showImage true the arrow is 24 dp, otherwise 16 dp; the 8 dp start
                    // padding holds in both cases.
                    24.dp
                } else {
                    16.dp
                }
            )
    )
}
