/*
 * Shows one provider with the icon and label from its composeDescription. On click, the branches
 * are checked in this order: a non-local provider, a local one that needs the Android permission,
 * more than one drive, and a single drive. The two branches that only raise a MutableState return
 * early, leaving the add-storage window open so the permission prompt or drive picker can show
 * over it. The two that send an action fall through and hide the window.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.composeDescription
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.ui.MementoColors
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType

/**
 * One provider row of the add-storage dialog. A cloud provider starts its OAuth flow; a local drive
 * is added at once when it is the only one, else the drive picker opens (or the permission is asked
 * first where one is needed). The dialog closes once a request is sent.
 */
@Composable
fun storageProviderItem(
    item: SupportedStorageProviderType,
    processAction: (Action) -> Unit,
    isAndroidPermissionNeeded: Boolean,
    localRequestedButNoPermission: MutableState<Boolean>,
    showDrivePicker: MutableState<Boolean>,
    localDrives: MutableState<Set<LocalDrive>>,
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>
) {
    val description = item.composeDescription()
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).clickable {
            // Every type other than LOCAL is handled as a remote account and starts an OAuth token
            // request.
            if (item != SupportedStorageProviderType.LOCAL) {
                processAction(RequestOAuthTokenBecauseRemoteAccountIsAdded(item))
            } else if (isAndroidPermissionNeeded) {
                // Only a flag is raised; return@clickable skips the line that hides the window.
                localRequestedButNoPermission.value = true
                return@clickable
            } else if (localDrives.value.size > 1) {
                showDrivePicker.value = true
                return@clickable
            } else {
                // single() needs exactly one drive here; an empty set would throw a
                // NoSuchElementException.
                processAction(RequestLocalStorage(localDrives.value.single()))
            }
            // Reached only after an action was sent. The copy keeps the other UI fields.
            fileBrowserUiState.value = fileBrowserUiState.value.copy(isAddStorageWindowVisible = false)
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed at 24dp, with the label 16dp to its right.
        Image(
            painter = description.icon.asPainter(),
            contentDescription = description.icon.description(),
            modifier = Modifier.size(24.dp)
        )
        Text(
            text = description.addStorageString(),
            modifier = Modifier.padding(start = 16.dp),
            color = MementoColors.Shade800.composeColor()
        )
    }
}
