/*
 * Shows the synced changes in one lazy column: a header, then each SyncedChange through
 * SyncChangedItem, or a no-changes text when the list is empty, and an OK button only when
 * showDismiss is set. The item builders below are shared. A settings state passed to headerItem
 * turns the title into a back link. Both the back link during review and the OK button send
 * UserReviewedSync through the caller's processAction.
 */
package com.evrinor.memento.client.compose.screens.sync

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.common.statemachine.storage.SyncedChange
import com.evrinor.memento.client.common.statemachine.storage.UserReviewedSync
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen
import com.evrinor.memento.common.localization.MementoStrings

/**
 * The changes in one card at the top centre of the window, with the same items as the small layout
 * and no way back to a settings list (the large settings keep theirs beside it).
 */
@Composable
fun MementoSyncingScreenLarge(changeList: List<SyncedChange>, showDismiss: Boolean) {
    val processAction = communicator()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Card(Modifier.padding(24.dp).widthIn(max = 816.dp)) {
            LazyColumn(Modifier.padding(24.dp)) {
                // With a null settings state the title shows no arrow and is not clickable, so
                // here showDismiss affects only the OK button.
                item { headerItem(showDismiss, processAction, null) }
                if (changeList.isNotEmpty()) {
                    // Items are created by index, and each receives the whole list and its size
                    // along with its index.
                    items(changeList.size) { changeItem(changeList, changeList.size, it) }
                } else {
                    item { noChangesItem() }
                }
                if (showDismiss) {
                    item { dismissItem(processAction) }
                }
            }
        }
    }
}

/**
 * The title. With a settings state (the small layout) an arrow before it leads back: to the
 * settings list, or, where the changes are reviewed (showDismiss), out of the review.
 */
@Composable
fun headerItem(showDismiss: Boolean, processAction: (Action) -> Unit, settingsScreenState: MutableState<MementoSettingsScreenState>?) {
    Row(
        modifier = Modifier.padding(bottom = 24.dp).clickable(enabled = settingsScreenState != null) {
            if (showDismiss) {
                processAction(UserReviewedSync)
            } else {
                // Only subScreen changes; the devices chosen for rename or removal are kept in the
                // copy.
                settingsScreenState!!.value = settingsScreenState.value.copy(subScreen = SubSettingsScreen.SELECTION)
            }
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (settingsScreenState != null) {
            Image(
                painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                modifier = Modifier.padding(end = 16.dp).sizeIn(maxHeight = 24.dp),
                colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor)
            )
        }
        Text(MementoStrings.mementoSettingsScreenStrings.synchronization, color = EvriNorColors.Primary800.composeColor, style = EvriNorTextStyles.h4)
    }
}

@Composable
fun changeItem(changeList: List<SyncedChange>, listSize: Int, index: Int) {
    // Forwards the change at index together with the index and the list size; index must be below
    // listSize.
    SyncChangedItem(changeList[index], index, listSize)
}

@Composable
fun noChangesItem() {
    Text(MementoStrings.mementoSyncChangesStrings.noChanges, color = EvriNorColors.Shade500.composeColor)
}

/**
 * Marks the changes reviewed: those needing no action leave the list, the others stay, dismissed.
 */
@Composable
fun dismissItem(processAction: (Action) -> Unit) {
    // Each press sends UserReviewedSync, so a second press before the list changes sends it again.
    Button(onClick = { processAction(UserReviewedSync) }, modifier = Modifier.padding(top = 24.dp)) {
        Text(EvriNorStrings.commonStrings.ok)
    }
}
