/*
 * Shows a file's thumbnail inside a dialog. While the storage state has no thumbnail, a loading
 * animation is shown; once one is present, ThumbnailPreview renders it. Tapping the dialog
 * background hides the view through the shared browser UI state and sends RemoveThumbnails through
 * the communicator.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.memento.client.common.statemachine.storage.RemoveThumbnails
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.thumbnail.ThumbnailPreview
import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation
import com.evrinor.memento.common.model.files.MementoFile

@Composable
fun ShowThumbnail(
    fileBrowserUiStateMutable: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    storageState: UserFileStorageState,
    file: MementoFile,
    isLargeScreen: Boolean,
    maxWidth: Dp
) {
    // Without keys, remember keeps the first MutableState it receives for as long as this call
    // stays in the composition, so a different state object passed in later is ignored.
    val fileBrowserUiStateDelegate = remember { fileBrowserUiStateMutable }
    // Writes through this delegate change the caller's shared state, so the browser screen sees
    // isThumbnailViewVisible turn false.
    var fileBrowserUiState by fileBrowserUiStateDelegate
    val processAction = communicator()
    // Only whether this is null is checked here; ThumbnailPreview is handed the whole storageState
    // rather than this value.
    val thumbnail = storageState.thumbnail
    // Dismissing the dialog hides the thumbnail and releases the loaded thumbnails
    DialogBackground {
        fileBrowserUiState = fileBrowserUiState.copy(isThumbnailViewVisible = false)
        processAction(RemoveThumbnails)
    }

    // With no thumbnail, a 24dp loading animation is shown instead, centred in the dialog and
    // raised by 16dp of bottom padding.
    if (thumbnail != null) {
        ThumbnailPreview(file, storageState, isLargeScreen, Modifier, maxWidth)
    } else {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize().padding(bottom = 16.dp)) {
            LoadingMementoAnimation(24.dp)
        }
    }
}
