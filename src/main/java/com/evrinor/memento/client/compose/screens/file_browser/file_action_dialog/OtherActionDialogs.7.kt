/*
 * Renders a fixed-width card dialog with a titled message, a caller-supplied body text and two
 * full-width buttons: the first reports through onResume, the second through onExit. Each button
 * passes the current value of the remembered dontAskAgainUntilNextChange state, so the caller
 * decides what the flag means and whether to close the dialog. The card's inner row reports its
 * measured pixel height after layout, and a separate sibling Box is sized from that value, so the
 * two stay in step across recompositions. A narrow strip on the card's left edge is drawn on a
 * canvas using blend modes.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.memento.common.localization.MementoStrings

@Composable
public fun ExpensiveTransferDialog(
    modifier: Modifier,
    bodyText: String,
    onResume: (dontAskAgainUntilNextChange: Boolean) -> Unit,
    onExit: (dontAskAgainUntilNextChange: Boolean) -> Unit
) {
    // Holds the card row's height in pixels. It starts at 0, so on the first frame the Box has
    // zero height. After the row is laid out, the new value triggers a recomposition that gives
    // the Box the card's height.
    val boxHeight = remember { mutableStateOf(0) }
    // Starts as false and is remembered across recompositions. Each button reads its current value
    // only when clicked, not when composed.
    val dontAskAgainUntilNextChange = remember { mutableStateOf(false) }


    // The same shape from ShapeUtil is used to clip both the Box and the grey row below, so their
    // corners match.
    val shape = ShapeUtil.roundedCornerShape
    // Takes the measured height of the card and swallows clicks on the area behind it
    Box(
        modifier = modifier
            .height(with(LocalDensity.current) { boxHeight.value.toDp() })
            .clickable(enabled = false) {}
            .clip(shape)
    )
    // Emitted as a sibling of the Box, not inside it. How the two overlap or stack depends on the
    // parent layout that calls this function.
    Card(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 0.dp),
        elevation = 6.dp
    ) {
        // The fixed 400dp width and IntrinsicSize.Min height let the strip's fillMaxHeight take
        // the height of the tallest child, which is the text column. Without the intrinsic height,
        // the strip would have no bounded height to fill.
        Row(
            modifier = Modifier
                .width(400.dp)
                .height(IntrinsicSize.Min)
                .background(MaterialTheme.colors.surface)
                .onGloballyPositioned {
                    // The height is in pixels. It is converted back to dp above with LocalDensity;
                    // for example, 600 px at density 2.0 gives a 300dp Box.
                    boxHeight.value = it.size.height
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Draws an 8dp-wide strip that is at least 48dp tall. The alpha of 0.99f makes the
            // strip render into its own offscreen layer, so the blend modes below combine only
            // with what this canvas drew and not with the card behind it.
            Canvas(
                modifier = Modifier
                    .defaultMinSize(minHeight = 48.dp)
                    .fillMaxHeight()
                    .width(8.dp)
                    .graphicsLayer(alpha = 0.99f)
            ) {
                // Fills the whole strip with the primary colour. No corner radius is passed, so it
                // is drawn as a plain rectangle.
                drawRoundRect(
                    color = EvriNorColors.Primary500.composeColor(),
                    size = size,
                    blendMode = BlendMode.Overlay
                )
                // Starts at half the width, so with an 8dp strip it covers x from 4dp onward. With
                // SrcOut, the source is kept only where the layer is empty, so the part of the
                // primary fill it covers is erased.
                drawRect(
                    EvriNorColors.Shade100.composeColor(),
                    topLeft = Offset(size.width / 2, 0f),
                    size = size,
                    blendMode = BlendMode.SrcOut
                )
            }


            // The 28dp start padding sits after the 8dp strip, so the text begins 36dp from the
            // card's edge.
            Column(
                modifier = Modifier.padding(start = 28.dp, top = 24.dp, end = 24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {

                    // The title sits in a full-width SpaceBetween row, so it is pushed to the
                    // start of the row.
                    Text(
                        text = MementoStrings.mementoFileBrowserScreenStrings.loadMobileDataTitle,
                        color = EvriNorColors.Primary500.composeColor(),
                        style = EvriNorTextStyles.h5
                    )
                }
                Text(
                    text = bodyText,
                    modifier = Modifier.padding(vertical = 16.dp),
                    style = EvriNorTextStyles.body
                )

                // The row is clipped to the rounded shape before the Shade200 background is
                // applied, so the background gets rounded corners.
                Row(
                    modifier = Modifier
                        .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 24.dp)
                        .clip(ShapeUtil.roundedCornerShape)
                        .background(EvriNorColors.Shade200.composeColor()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                }
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Uses buttonColors with a transparent background, so only the 2dp Primary600
                    // border and the text colour show.
                    OutlinedButton(
                        onClick = {
                            onResume(dontAskAgainUntilNextChange.value)

                        },
                        modifier = Modifier
                            .padding(bottom = 16.dp)
                            .fillMaxWidth()
                            .height(48.dp),
                        border = BorderStroke(
                            2.dp,
                            EvriNorColors.Primary600.composeColor()
                        ),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color.Transparent,
                            contentColor = EvriNorColors.Primary600.composeColor(),
                        ),

                    ) {
                        // The button's content scope is a row, so
                        // align(Alignment.CenterVertically) centres the label within the button's
                        // 48dp height.
                        Text(
                            MementoStrings.mementoFileBrowserScreenStrings.loadMobileDataAction,
                            style = EvriNorTextStyles.button,
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                    }
                    // Filled with Primary500, which makes this button visually stronger than the
                    // outlined one above it.
                    Button(
                        onClick = { onExit(dontAskAgainUntilNextChange.value) },
                        modifier = Modifier
                            .padding(bottom = 16.dp)
                            .fillMaxWidth()
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = EvriNorColors.Primary500.composeColor(),
                        )
                    ) {
                        // The label colour is set explicitly to Shade100 so it contrasts with the
                        // Primary500 fill.
                        Text(
                            MementoStrings.mementoFileBrowserScreenStrings.exitLoadingFile,
                            style = EvriNorTextStyles.button,
                            modifier = Modifier.align(Alignment.CenterVertically),
                            color = EvriNorColors.Shade100.composeColor()
                        )
                    }
                }
            }


        }

    }
}
