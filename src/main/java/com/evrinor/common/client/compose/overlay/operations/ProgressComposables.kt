/*
 * Small Compose pieces for an overlay's operation views: a compact icon button with an optional
 * label, a coloured text tag and a filled status dot. Each takes its colours as EvriNorColors and
 * turns them into Compose colours with composeColor when drawn. None of them holds state, so the
 * caller supplies the enabled flag, text and colours on every recomposition.
 */
package com.evrinor.common.client.compose.overlay.operations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.ui.EvriNorDrawable

/**
 * A 24dp high button, square unless it shows a [label] beside its icon. Passing enabled = false
 * both blocks clicks and swaps the icon for a spinner, so a busy state cannot be clicked again.
 */
@Composable
fun TopBarButtonSmall(
    icon: EvriNorDrawable,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The caller's modifier comes first. Clip comes before background and clickable, so both the
    // fill and the click ripple stay inside the rounded shape. The minimum width keeps the button
    // square around the icon alone and lets it widen when a label is present.
    Row(
        modifier = modifier
            .height(24.dp)
            .defaultMinSize(minWidth = 24.dp)
            .clip(ShapeUtil.roundedCornerShape)
            .background(EvriNorColors.Primary100.composeColor())
            .clickable(
                enabled = enabled,
                onClickLabel = null,
                role = null,
                onClick = { onClick() }
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While disabled, a progress spinner replaces the icon
        if (enabled) {
            // A 16dp icon in the 24dp row leaves 4dp on each side, and it is tinted Primary800
            // against the Primary100 fill.
            Image(
                painter = icon.asPainter(),
                contentDescription = icon.description(),
                modifier = Modifier.size(16.dp),
                colorFilter = ColorFilter.tint(EvriNorColors.Primary800.composeColor())
            )
        } else {
            // The spinner has the icon's 16dp size, so switching enabled does not change the
            // button's width.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        }
        // With a null label only the icon or spinner is shown, and the label uses the same
        // Primary800 colour as the icon tint.
        label?.let {
            Text(it, Modifier.padding(horizontal = 4.dp), EvriNorColors.Primary800.composeColor(), style = EvriNorTextStyles.bodyXXSmall)
        }
    }
}

/**
 * A text tag on a solid background with no clip, so its corners stay square, and it is sized to
 * its text.
 */
@Composable
fun MementoLabel(text: String, textColor: EvriNorColors, backgroundColor: EvriNorColors) {
    Row(
        modifier = Modifier
            .background(backgroundColor.composeColor()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The style is built here, not taken from EvriNorTextStyles, and shares only the font
        // family. A 16sp line height plus 1dp of padding above and below makes the tag about 18dp
        // tall at default font scale.
        Text(
            text = text,
            modifier = Modifier
                .padding(horizontal = 3.dp, vertical = 1.dp),
            color = textColor.composeColor(),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = EvriNorTextStyles.evrinorFont,
                letterSpacing = 0.4.sp,
                lineHeight = 16.sp
            )
        )
    }
}

@Composable
fun OperationIndicator(color: EvriNorColors) {
    // drawCircle's default radius is half the smaller side and it is centred, so the circle fills
    // the 12dp box with a 6dp radius.
    Canvas(modifier = Modifier.size(12.dp)) {
        drawCircle(
            color = color.composeColor()
        )
    }
}
