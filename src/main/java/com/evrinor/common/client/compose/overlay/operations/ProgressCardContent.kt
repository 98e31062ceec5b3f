/*
 * Renders a fixed-height progress card that lists running operations first and completed
 * operations after them, with a button that sends ClearCompletedOperations through processAction.
 * Each running operation gets a fixed English label chosen from its OperationDescription, and a "*
 * " prefix when its UInt key equals MAX_NUMBER_OF_CONCURRENT_OPERATIONS + 1. Each completed
 * operation shows its description() followed by a status word, with errors drawn in red. The
 * caller owns the LazyListState, so it holds the scroll position.
 */
package com.evrinor.common.client.compose.overlay.operations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.ClearCompletedOperations
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.statemachine.OperationStatus

@Composable
internal fun ProgressCardContent(
    progressCardLazyListState: LazyListState,
    processAction: (Action) -> Unit,
    runningOperations: List<Pair<UInt, OperationDescription>>,
    completedOperations: List<Triple<OperationDescription, OperationStatus, String>>,
) {
    // The fixed 624dp height bounds the card, so the LazyColumn below scrolls once the two lists
    // outgrow the space left under the title and button row.
    Column(
        modifier = Modifier
            .height(624.dp)
            .background(MaterialTheme.colors.surface)
    ) {
        Column(
            modifier = Modifier.padding(24.dp)
        ) {
            Text(
                text = EvriNorStrings.progressCardStrings
                    .progressCardTitle,
                color = EvriNorColors.Shade500.composeColor(),
                style = EvriNorTextStyles.h4
            )
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
                    .height(40.dp)
            ) {
                // The button only dispatches the action. The lists shown here change only when the
                // caller recomposes this function with new ones.
                TextButton(
                    onClick = {
                        processAction(ClearCompletedOperations)
                    }
                ) {
                    Text("Clear completed")
                }
            }
            // Both itemsIndexed blocks feed this one LazyColumn, so running items always come
            // before completed ones and share a single scroll state. The index argument is ignored
            // in both.
            LazyColumn(
                modifier = Modifier,
                state = progressCardLazyListState,
            ) {
                // The prefix compares the pair's first value with the constant plus one. For
                // example, if the constant were 3u, an item keyed 4u with OperationAdminLogout
                // would read "* Admin logout", while an item keyed 2u would read "Admin logout".
                itemsIndexed(runningOperations) { _, item ->
                    Text(
                        (if (item.first == (MAX_NUMBER_OF_CONCURRENT_OPERATIONS + 1u)) {
                            "* "
                        } else {
                            ""
                        }) +
                        when (item.second) {
                            // This when is used as an expression and has no else branch, so it
                            // compiles only while every OperationDescription case is listed. A new
                            // case needs its own label here. Object cases match by equality, while
                            // the subclasses that carry data match with is.
                            OperationDescription.OperationDiscoveryScan -> "Discovery - Scan for robots"
                            OperationDescription.OperationClearConditions -> "Maintenance - Clear conditions"
                            OperationDescription.OperationAdminLogout -> "Admin logout"
                            is OperationDescription.OperationSetRobots -> "User - Set robots"
                            is OperationDescription.OperationSetMissionTarget -> "User - Set mission target"
                            OperationDescription.OperationGetCategories -> "Discovery - Get categories"
                            OperationDescription.OperationGetTargets -> "Discovery - Get targets"
                            OperationDescription.OperationRobotsWithTargets -> "Discovery - Fetching targets and robots"
                            OperationDescription.OperationUpdateRobotStatuses -> "Discovery - Update robot statuses"
                            OperationDescription.OperationUpdateRobotConditions -> "Discovery - Update robot conditions"
                            OperationDescription.OperationUpdateCurrentMission -> "Discovery - Update current mission"
                            is OperationDescription.OperationChangeTarget  -> "User - Change target"
                            OperationDescription.OperationTopLevel -> "Application startup"
                            is OperationDescription.OperationSaveMission  -> "User - Save mission"
                            OperationDescription.OperationFinishMission -> "User - Finish mission"
                            OperationDescription.OperationStartNextMission -> "Mission - Starting next mission"
                            OperationDescription.OperationCancelMission -> "User - Cancel mission"
                            is OperationDescription.OperationUpdateRobotTargetSetStatus -> "Backend - Update robot target set status"
                        }
                    )
                }
                // Completed entries take their text from description() rather than from the label
                // table above, so the same operation can read differently in the two sections.
                itemsIndexed(completedOperations) { _, item ->
                    Text(
                        buildAnnotatedString {
                            append(item.first.description() + " : ")
                            // Each status word is padded with its own run of tabs, and Running
                            // adds a trailing "-". Only the "Error" word is wrapped in the red
                            // SpanStyle. The description text before the colon keeps the default
                            // color.
                            when (item.second) {
                                is OperationStatus.Running -> append("Running\t\t\t\t\t\t" + "-")
                                is OperationStatus.Completed -> append("Completed\t\t\t")
                                is OperationStatus.Finished -> append("Finished\t\t\t\t")
                                is OperationStatus.Error -> withStyle(SpanStyle(color = Color.Red)) {
                                    append("Error\t\t\t\t")
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}
