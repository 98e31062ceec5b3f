/*
 * Draws a notification banner: a rounded box in the style's background color that holds a tinted
 * icon, the message and a narrow accent bar on the leading edge. The children share one Box and
 * are placed by padding and alignment, so fixed start offsets keep them apart. The large variant
 * reuses this layout unchanged.
 */
package com.evrinor.common.client.compose.overlay.notifications

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.asPainter

@Composable
fun NotificationSmall(
    message: String,
    notificationStyle: NotificationStyle,
    modifier: Modifier = Modifier
) {
    // IntrinsicSize.Min sizes the Box to its children's minimum height, which lets the accent
    // Canvas use fillMaxHeight to match the text; the Canvas's 48dp minimum keeps a one-line
    // banner from being shorter.
    Box(
        modifier
            .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 32.dp)
            .height(IntrinsicSize.Min)
            .wrapContentWidth()
            .background(notificationStyle.backgroundColor, RoundedCornerShape(3.dp))
    ) {

        // The icon spans 24dp to 48dp from the start edge, and the text's 72dp start padding
        // leaves a 24dp gap after it.
        Image(
            painter = notificationStyle.icon.asPainter(),
            contentDescription = notificationStyle.icon.description(),
            modifier = Modifier.padding(start = 24.dp).align(Alignment.CenterStart).size(24.dp),
            colorFilter = ColorFilter.tint(notificationStyle.iconColor))

        Text(
            text = message,
            modifier = Modifier
                .padding(start = 72.dp, top = 12.dp, end = 24.dp, bottom = 12.dp)
                .align(Alignment.Center),
            color = notificationStyle.textColor
        )

        // Accent bar on the leading edge: rounded rect in the icon color, right half cut out by the background
        Canvas(modifier = Modifier
            .defaultMinSize(minHeight = 48.dp)
            .fillMaxHeight()
            .width(8.dp)
            .graphicsLayer(alpha = 0.99f)) {

            val iconColor = notificationStyle.iconColor
            val radius = CornerRadius(3.dp.toPx(), 3.dp.toPx())


            // Alpha 0.99 draws into a separate layer, so Src and SrcOut blend only with this bar
            // and not with the Box behind it.
            drawRoundRect(
                color = iconColor,
                size = size,
                cornerRadius = radius,
                blendMode = BlendMode.Src
            )

            // SrcOut clears the bar where this rect overlaps it and paints background only where
            // the layer was empty. With an 8dp width the cut starts at 4dp, which leaves a 4dp bar
            // whose left corners stay rounded.
            drawRect(
                color = notificationStyle.backgroundColor,
                topLeft = Offset(size.width / 2, 0f),
                size = size,
                blendMode = BlendMode.SrcOut
            )
        }

    }


}

@Composable
fun NotificationLarge(
    message: String,
    notificationStyle: NotificationStyle,
    modifier: Modifier = Modifier
) {
    // Gives the same output as NotificationSmall for the same arguments.
    NotificationSmall(message, notificationStyle, modifier)
}
