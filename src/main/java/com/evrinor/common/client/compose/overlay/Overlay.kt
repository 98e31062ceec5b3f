/*
 * Draws the app's overlay layers from the current SuperState: notifications, each submachine's
 * overlay content, and a progress card. The card's data is the merged set of running and completed
 * operations from every submachine state that has operations. Tapping anywhere in the full-screen
 * column hides the card by copying its state with show set to false.
 */
package com.evrinor.common.client.compose.overlay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evrinor.common.client.compose.overlay.notifications.NotificationUI
import com.evrinor.common.client.compose.overlay.operations.ProgressCard
import com.evrinor.common.client.ui.HasOverlay
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.SuperState

@Composable
fun Overlay(appState: State<SuperState>) {
    val showProgressBoxMutable = OverlayProviders.progressCardStateExtractor()
    // The remembered holder accepts writes, so assigning showProgressBox in the click handler
    // updates the same state the card's visibility reads.
    var showProgressBox by remember {
        showProgressBoxMutable
    }
    val interactionSource = remember { MutableInteractionSource() }

    // Only states that implement HasOperations contribute; any other state yields an empty list,
    // which flatMap drops.
    val listOfSubmachineOperations = appState.value.submachineStates.entries.flatMap {
        val substate = it.value
        if (substate is HasOperations<*, *>) {
            listOf(substate.operations)
        } else {
            emptyList()
        }
    }

    // Maps are merged left to right with +, so on a duplicate id the later submachine's entry
    // wins. For example, {1→A} + {1→B} gives {1→B}.
    val runningOperationsTotalMap = listOfSubmachineOperations.map { it.runningOperationsMap }.fold(emptyMap<UInt, OperationDescription>()) { acc, operations -> acc + operations }
    val completedOperationsTotalMap = listOfSubmachineOperations.map { it.completedOperationsMap }.fold(emptyMap<UInt, Triple<OperationDescription, OperationStatus, String>>()) { acc, operations -> acc + operations }
    // These are composed before the card, so the card is drawn above them.
    NotificationUI(state = appState)
    OverlayMessageUi(appState = appState)
    AnimatedVisibility(
        visible = showProgressBox.show,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = interactionSource, indication = null) {
                    // With indication null, the tap shows no ripple.
                    showProgressBox = showProgressBox.copy(show = false)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ProgressCard(runningOperationsTotalMap, completedOperationsTotalMap)
        }
    }
}

@Composable
fun OverlayMessageUi(appState: State<SuperState>) {
    // Every HasOverlay state has its overlayMap lambdas invoked in the map's iteration order.
    appState.value.submachineStates.values.forEach { state ->
        if (state is HasOverlay) {
            state.overlayMap.values.forEach {
                it.invoke()
            }
        }
    }
}
