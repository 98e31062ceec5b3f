/*
 * Draws one operation's entry in a progress list: a header with the type icon, name, a failed or
 * cancelled label and pause, resume or cancel buttons, then a description line, the start time, a
 * progress bar and a divider. ProgressItem reduces the operation's state to one optional Triple of
 * percent, bar colour and final status, and hands it to ProgressBarIndicator and
 * TextUnderProgressBar. Those two functions read only that Triple and a flag, so any change to how
 * the Triple is built changes both. Button clicks leave the card as messages carrying operationId,
 * sent through the function returned by communicator().
 */
package com.evrinor.common.client.compose.overlay.operations

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.client.compose.util.getApplicationDate
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.CancelOperation
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.common.statemachine.ResumeOperation

@Composable
fun ProgressItem(operationId: UInt, operationDescription: OperationDescription, operationStatus: OperationStatus? = null) {
    // Each button's onClick passes a PauseOperation, ResumeOperation or CancelOperation built with
    // this card's operationId to this function.
    val processAction = communicator()
    Column(
        modifier = Modifier
            .clip(ShapeUtil.roundedCornerShape6dp)
            .fillMaxWidth()
            .padding(top = 8.dp)
    ) {
        // SpaceBetween keeps the icon, name and status label at the start and the control buttons
        // at the end of the same row.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = operationDescription.operationTypeIcon().asPainter(),
                    contentDescription = operationDescription.operationTypeIcon().description(),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade500.composeColor()),
                    modifier = Modifier
                        .size(30.dp)
                        .padding(end = 8.dp)
                )
                Text(
                    text = operationDescription.operationTypeDescription(),
                    modifier = Modifier
                        .padding(end = 16.dp),
                    color = EvriNorColors.Shade500.composeColor(),
                    style = TextStyle(
                        fontFamily = EvriNorTextStyles.evrinorFont,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                        letterSpacing = 0.4.sp,
                        lineHeight = 16.sp
                    )
                )

                // Only FAILURE and CANCELLED add a label here, both in error colours; SUCCESS and
                // a null status, which means not finished, show nothing.
                when(operationStatus) {
                    null -> { }
                    OperationStatus.SUCCESS -> { }
                    OperationStatus.FAILURE -> {
                        Column(modifier = Modifier.padding(top = 2.dp)) {
                            MementoLabel(EvriNorStrings.commonStrings.failed, EvriNorColors.Error500, EvriNorColors.Error100)
                        }
                    }
                    OperationStatus.CANCELLED -> {
                        Column(modifier = Modifier.padding(top = 2.dp)) {
                            MementoLabel(EvriNorStrings.commonStrings.cancelled, EvriNorColors.Error500, EvriNorColors.Error100)
                        }
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top)
            {
                // The controls appear only for cancellable operations with no final status, so a
                // finished card keeps an empty group on the right.
                if (operationDescription.isCancellable() && operationStatus == null) {
                    // Three cases: paused gives an enabled resume button, pausing gives the same
                    // resume button disabled, and anything else gives a pause button.
                    if (operationDescription.isPaused()) {
                        TopBarButtonSmall(
                            EvriNorDrawables.resumeIcon,
                            label = EvriNorStrings.progressCardStrings.resumeOperation,
                            onClick = {
                                processAction(ResumeOperation(operationId, true))
                            },
                        )
                    } else if (operationDescription.isPausing()) {
                        // With enabled set to false, no ResumeOperation can be sent while
                        // isPausing() is true, although the onClick is still supplied.
                        TopBarButtonSmall(
                            EvriNorDrawables.resumeIcon,
                            label = EvriNorStrings.progressCardStrings.resumeOperation,
                            enabled = false,
                            onClick = {
                                processAction(ResumeOperation(operationId, true))
                            },
                        )
                    } else {
                        TopBarButtonSmall(
                            EvriNorDrawables.pauseIcon,
                            label = EvriNorStrings.progressCardStrings.pauseOperation,
                            onClick = {
                                processAction(PauseOperation(operationId))
                            },
                        )
                    }
                    Spacer(Modifier.size(4.dp))

                    // Cancel is offered in all three states, including paused and pausing.
                    TopBarButtonSmall(
                        EvriNorDrawables.exitIcon,
                        label = EvriNorStrings.commonStrings.cancel,
                        onClick = {
                            processAction(CancelOperation(operationId))
                        },
                    )
                }
            }
        }
        // Uses the same 28 dp start indent as the progress bar column.
        Row(Modifier.padding(start = 28.dp), verticalAlignment = Alignment.CenterVertically) {
            // When descriptionIcon() is null, no space is reserved for an icon, and a warning is
            // logged each time this row is composed.
            operationDescription.descriptionIcon()?.let {
                Image(
                    painter = it.asPainter(),
                    contentDescription = it.description(),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade700.composeColor()),
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(24.dp)
                )
            } ?: run {
                composeLogger.warn("$operationDescription missing icon!")
            }
            // A weight of 1 with fill set to false lets the description shrink to leave room for
            // the size badge without growing past its own width; long text is cut to one line with
            // an ellipsis.
            Text(
                text = operationDescription.description(),
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(end = 16.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = EvriNorTextStyles.body,
            )

            // The grey badge is drawn only when transferSize() returns a value.
            operationDescription.transferSize()?.let {
                Box(
                    modifier = Modifier
                        .height(16.dp)
                        .background(EvriNorColors.Shade300.composeColor()),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = 2.dp),
                        color = EvriNorColors.Shade600.composeColor(),
                        style = EvriNorTextStyles.bodyXXSmall
                    )
                }
            }
        }
        Row(
            Modifier.padding(start = 60.dp),
        ) {
            Text(
                text = operationDescription.timeStarted.getApplicationDate(),
                color = EvriNorColors.Shade600.composeColor(),
                style = EvriNorTextStyles.bodyXXSmall,
            )
        }

        // The Triple holds the percent, the bar colour and the final status. FAILURE gives (100,
        // Error500, FAILURE), CANCELLED also uses Error500, SUCCESS gives (100, Success500,
        // SUCCESS), and no status with a progress of 40 gives (40, Primary500, null); no status
        // and no progress gives null.
        val progressStatus : Triple<Int, EvriNorColors, OperationStatus?>? = operationStatus?.let {
            if (it == OperationStatus.SUCCESS) {
                Triple(100, EvriNorColors.Success500, operationStatus)
            } else {
                Triple(100, EvriNorColors.Error500, operationStatus)
            }
        } ?: run {
            operationDescription.currentProgress()?.let {
                Triple(it, EvriNorColors.Primary500, operationStatus)
            }
        }
        // showInfinite is true for operations that are not cancellable.
        ProgressBarIndicator(progressStatus, !operationDescription.isCancellable())
        TextUnderProgressBar(progressStatus)

        Divider(
            Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .height(1.dp),
            color = EvriNorColors.Shade300.composeColor()
        )


    }
}

/**
 * Draws a percentage label above a linear bar and moves the label along the bar in proportion to
 * the percent, using the bar's measured width.
 */
@Composable
fun ProgressBarIndicator(progressStatus: Triple<Int, EvriNorColors, OperationStatus?>? = null, showInfinite: Boolean) {
    Column(modifier = Modifier.padding(start = 28.dp, top = 4.dp)) {
        // The width stays 0 until the bar is first measured, so at first the label sits at the
        // start of the bar.
        var widthOfProgressBar by remember { mutableStateOf(0) }
        // The label reads like "40 %" for any value except 100. At 100, takeIf returns null and
        // the label is empty, and with no status it is empty as well.
        Text(
            text = progressStatus?.let { "${progressStatus.first} ${"%"}".takeIf { progressStatus.first != 100 } } ?: "",
            modifier = Modifier
                .padding(vertical = 4.dp)
                .offset {
                    // This uses integer arithmetic. A stored width of 324 gives 324 / 100 = 3, and
                    // 3 * 40 = 120 px for 40 percent.
                    IntOffset(widthOfProgressBar / 100 * (progressStatus?.first ?: 0), 0)
                },
            style = EvriNorTextStyles.bodyXXSmall,
            color = progressStatus?.let {
                    // A value above 100 makes the label transparent, while the bar below is still
                    // drawn.
                    if (it.first <= 100) {
                        EvriNorColors.Shade600.composeColor()
                    } else {
                        Color.Transparent
                    }
            } ?: Color.Transparent,

            )
        // The indeterminate bar is used while the operation has no progress to show, or has not
        // finished and is not cancellable. Every other case draws a determinate bar, where a value
        // of 40 becomes 0.4.
        if (progressStatus == null || progressStatus.third == null && showInfinite) {
            // The indeterminate bar always uses Success300, whatever the Triple's colour.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        // Bar width plus 24, used to place the percentage label
                        widthOfProgressBar = it.size.width + 24
                    }
                    .height(6.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = EvriNorColors.Success300.composeColor()
            )
        } else {
            // Here progressStatus is known to be non-null, so its percent and colour are read
            // directly.
            LinearProgressIndicator(
                progressStatus.first.toFloat() / 100,
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        // Bar width plus 24, used to place the percentage label
                        widthOfProgressBar = it.size.width + 24
                    }
                    .height(6.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = progressStatus.second.composeColor()
            )
        }
    }
}

/**
 * Shows the final status as right-aligned text under the bar, and nothing at all while the Triple
 * or its status is null.
 */
@Composable
fun TextUnderProgressBar(progressStatus: Triple<Int, EvriNorColors, OperationStatus?>? = null) {
    //Text is shown only for finished operations (Triple.third holds the finished operation status)

    progressStatus?.third?.let {
        Row(
            Modifier
                .padding(top = 16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {

            // The text is the status's toString() result, so any change in how OperationStatus
            // turns into a string changes what the user reads here.
            Text(
                text = "${progressStatus!!.third.toString()}",
                color = EvriNorColors.Shade600.composeColor(),
                style = TextStyle(
                    fontFamily = EvriNorTextStyles.evrinorFont,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                    letterSpacing = 0.3.sp,
                    lineHeight = 15.sp
                )
            )
        }
    }
}
