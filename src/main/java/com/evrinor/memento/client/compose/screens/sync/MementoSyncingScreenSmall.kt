/*
 * Shows a padded card holding a vertically scrolling list: a header, then one row per synced
 * change, or a single empty-state row when there are none, then a dismiss row only when
 * showDismiss is true. Vertical drags on the list are turned into scroll calls on the shared list
 * state. The system back gesture is sent to the communicator as BackPressed. The header and
 * dismiss rows share the same processAction callback.
 */
package com.evrinor.memento.client.compose.screens.sync

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.BackHandler
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.memento.client.common.statemachine.storage.SyncedChange
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import kotlinx.coroutines.launch

@Composable
fun MementoSyncingScreenSmall(changeList: List<SyncedChange>, showDismiss: Boolean, settingsScreenStateMutable: MutableState<MementoSettingsScreenState>) {
    val processAction = communicator()
    // remember has no key, so this keeps the state object passed on first composition across later
    // recompositions.
    var settingsScreenState by remember { settingsScreenStateMutable }

    val coroutineScope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()
    // The delta is negated, so a drag delta of +20 becomes scrollBy(-20). Each delta launches a
    // coroutine because scrollBy suspends and this callback cannot.
    val verticalDraggableState = rememberDraggableState { delta ->
        coroutineScope.launch {
            lazyListState.scrollBy(-delta)
        }
    }

    BackHandler {
        processAction(BackPressed)
    }

    Card(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {

        LazyColumn(
            state = lazyListState,
            modifier = Modifier
                .padding(16.dp)
                .draggable(
                    orientation = Orientation.Vertical,
                    state = verticalDraggableState
                )

        ) {
            item {
                headerItem(showDismiss, processAction, settingsScreenStateMutable)
            }
            val listSize = changeList.size
            if (listSize > 0) {
                // For 3 changes, changeItem is called with indices 0, 1 and 2, each getting the
                // full list and its size.
                items(listSize) {
                    changeItem(changeList, listSize, it)
                }
            } else {
                // An empty list still gets one row below the header.
                item { noChangesItem() }
            }
            // The dismiss row is always added last, after the change rows or the empty-state row.
            if (showDismiss) {
                item { dismissItem(processAction) }
            }
        }
    }
}
