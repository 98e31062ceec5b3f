/*
 * Renders an alert dialog from an EvriNorAlertDialog as a card with a coloured side strip, a
 * title, body text, an accept button and an optional refuse button. Colours come from the dialog's
 * dialogType, strings from dialogText, and each button calls the matching action on the dialog
 * when pressed. The card's row writes its laid-out height into remembered state, and that state
 * sizes an empty Box emitted just before the card. The Box therefore follows the card's real
 * height from the first layout pass on.
 */
package com.evrinor.common.client.compose.shared

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.util.ShapeUtil

@Composable
fun EvriNorAlertDialogComposable(
    dialog: EvriNorAlertDialog,
    width: Dp = 328.dp
) {

    val sideColor = dialog.dialogType.sideColor
    val titleColor = dialog.dialogType.titleColor
    // Updated from the measured height of the dialog row
    var itemHeight by remember { mutableStateOf(192.dp) }
    // The density turns the row's pixel height into dp. 192.dp is only the height used for the
    // first composition, before any measurement exists.
    val density = LocalDensity.current
    // This Box has no content. It takes the measured height and has a clickable that is disabled,
    // so no click handler runs on it.
    Box(modifier = Modifier.height(itemHeight)
        .clickable(enabled = false, onClick = {}).clip(ShapeUtil.roundedCornerShape))
    Card(
        modifier = Modifier.padding(horizontal = 24.dp),
        elevation = 6.dp
    ) {

        // IntrinsicSize.Min sets the row to the smallest height its children need. That lets the
        // fillMaxHeight strip stretch to exactly the text column's height instead of the available
        // space.
        Row(modifier = Modifier.width(width)
            .height(IntrinsicSize.Min).background(MaterialTheme.colors.surface).onGloballyPositioned {
                // Runs after each layout. For example, a row 480 px tall at density 2.5 stores
                // 192.dp, and a changed value recomposes the Box with the new height.
                itemHeight = with(density) { it.size.height.toDp() }
            }
        ) {

            // The alpha of 0.99f puts the strip in its own graphics layer, so the blend modes
            // below mix only with the strip's pixels. The first draw fills the 8dp strip with
            // sideColor. The SrcOut rect starts at half the width, 4dp, and clears the strip
            // wherever it was already drawn, so only the left 4dp stays visible.
            Canvas(
                modifier = Modifier.defaultMinSize(minHeight = 48.dp).fillMaxHeight().width(8.dp).graphicsLayer(alpha = 0.99f),
                onDraw = {
                    drawRoundRect(
                        color = sideColor,
                        size = this.size,
                        blendMode = BlendMode.Overlay,
                    )
                    drawRect(
                        color = EvriNorColors.Shade100.composeColor,
                        topLeft = Offset(size.width / 2, 0f),
                        size = size,
                        blendMode = BlendMode.SrcOut
                    )
                }
            )

            // The 28dp start padding is measured from the strip's right edge, not from the card's
            // edge.
            Column(modifier = Modifier.padding(start = 28.dp, top = 24.dp, end = 16.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Row (modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        text = dialog.dialogText.title,
                        color = titleColor,
                        style = EvriNorTextStyles.h5,
                    )
                }
                Text(
                    text = dialog.dialogText.text,
                    modifier = Modifier.padding(vertical = 16.dp),
                    style = EvriNorTextStyles.body,
                )
                // Arrangement.End pushes the buttons to the right edge, with accept placed before
                // refuse. Each button sits in a fixed 64dp row, and only the accept row adds 16dp
                // of end padding as the gap.
                Row (modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Row(modifier = Modifier.height(64.dp).padding(end = 16.dp)) {
                        Button(
                            onClick = {
                                dialog.acceptAction.invoke()
                            },
                            modifier = Modifier,
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = EvriNorColors.Primary500.composeColor
                            )
                        ) {
                            Text(dialog.dialogText.acceptText, color = EvriNorColors.Shade100.composeColor)
                        }
                    }
                    // The refuse button is composed only when refuseAction is non-null at
                    // composition time. Its click reads the property again when it is pressed.
                    if (dialog.refuseAction != null) {
                        Row(modifier = Modifier.height(64.dp)) {
                            Button(
                                onClick = {
                                    dialog.refuseAction!!.invoke()
                                },
                                modifier = Modifier,
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = EvriNorColors.Primary500.composeColor
                                )
                            ) {
                                Text(dialog.dialogText.refuseText, color = EvriNorColors.Shade100.composeColor)
                            }
                        }
                    }
                }
            }

        }
    }
}
