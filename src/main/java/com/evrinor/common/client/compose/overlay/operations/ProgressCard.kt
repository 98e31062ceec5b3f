/*
 * Draws the operations card from two maps supplied by the caller, so the card only changes when
 * the caller passes new maps. The header holds the title and a button that sends
 * ClearCompletedOperations through the communicator. Below it a lazy list shows an item for each
 * running operation, then one for each completed operation.
 */
package com.evrinor.common.client.compose.overlay.operations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.ClearCompletedOperations
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.statemachine.OperationStatus

/**
 * The card of all operations, keyed by their ids: the running ones first, then the completed ones
 * with their status. Its button asks the state machine to clear the completed ones.
 */
@Composable
fun ProgressCard(
    runningOperations: Map<UInt, OperationDescription>,
    completedOperations: Map<UInt, Triple<OperationDescription, OperationStatus, String>>,
) {
    // communicator() supplies the function that sends actions to the state machine. The clear
    // button is its only use here.
    val processAction = communicator()
    // Modifier order matters: the padding before clip is the outer margin, and the padding after
    // background is the inner spacing. heightIn caps the card at 624 dp, beyond which the list
    // scrolls instead of the card growing.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .width(400.dp)
            .heightIn(max = 624.dp)
            .clip(ShapeUtil.roundedCornerShape6dp)
            .background(MaterialTheme.colors.surface)
            .padding(24.dp)
    ) {
        // SpaceBetween pushes the title to the left edge and the button to the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = EvriNorStrings.progressCardStrings.progressCardTitle,
                color = EvriNorColors.Shade800.composeColor(),
                style = EvriNorTextStyles.h5
            )
            // The action is sent on every click, even when no operation is completed.
            TextButton(onClick = { processAction(ClearCompletedOperations) }) {
                Text(EvriNorStrings.progressCardStrings.removeFinishedOperations)
            }
        }
        LazyColumn {
            // Each map becomes a list of its entries in the map's own iteration order. Running
            // items come first because they are added first.
            items(runningOperations.entries.toList()) { ProgressItem(it.key, it.value) }
            // Completed items get their description and status; the triple's third value, the
            // String, is not passed here.
            items(completedOperations.entries.toList()) { ProgressItem(it.key, it.value.first, it.value.second) }
        }
    }
}
