/*
 * Builds the dialog for adding a storage space and handles a local-storage request, including the
 * storage-permission step. The composable keeps three remembered states: a pending local request
 * flag, the drive list and a drive-picker switch. It passes these and the shared file-browser UI
 * state to each provider row. On the next recomposition it reacts to them: it swaps the card for
 * the drive picker, or it finishes a local request, closing the window by writing
 * `isAddStorageWindowVisible = false`.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.StoragePermissionComposable
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.welcome.ChooseDriveDialog
import com.evrinor.memento.common.components.LocalStorageDriveHelper
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType

// Part of the add-new-storage dialog: it shows the dialog's content, which is either
// the drive picker or a card with a header row and the list of storage providers.
@Composable
fun AddNewStorageDialog(modifier: Modifier = Modifier) {
    // Used to dispatch `RequestLocalStorage` once local access is settled; each provider row also
    // receives it.
    val processAction = com.evrinor.common.client.compose.communicator()
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // Kept across recompositions, so every close handler writes into the instance taken on first
    // composition.
    val fileBrowserUiState = remember { fileBrowserUiStateMutable }
    val isAndroidPermissionNeeded = com.evrinor.memento.client.compose.screens.isAndroidPermissionNeeded()

    // Handed to every provider row, which may set it; the block at the end of this function acts
    // on it and clears it.
    var localRequestedButNoPermission = remember { mutableStateOf(false) }
    // Drives are read only on first composition and never refreshed; both request paths call
    // `single()` on this list, which throws if it is empty or holds more than one drive.
    var localDrives = remember { mutableStateOf(LocalStorageDriveHelper.getAllDrives()) }
    var showDrivePicker = remember { mutableStateOf(false) }


    // Dismissing the picker closes the whole add-storage window rather than returning to the card;
    // `showDrivePicker` itself is never reset here.
    if (showDrivePicker.value) {
        ChooseDriveDialog(onDismiss = {
            fileBrowserUiState.value = fileBrowserUiState.value.copy(isAddStorageWindowVisible = false)
        })
    } else {
        // Fixed 336dp width; the clip rounds the card's corners to 10dp.
        Card(
            modifier = modifier
                .width(336.dp)
                .clip(shape = RoundedCornerShape(10.dp))
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes 90% of the row so the exit icon keeps room; a long title is cut to one
                    // line with an ellipsis.
                    Text(
                        text = MementoStrings.mementoFileBrowserScreenStrings.addNewSpace,
                        modifier = Modifier
                            .fillMaxWidth(.9F),
                        color = EvriNorColors.Shade500.composeColor,
                        lineHeight = 40.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = EvriNorTextStyles.h4
                    )
                    Image(
                        painter = MementoDrawables.exitIcon.asPainter(),
                        contentDescription = MementoDrawables.exitIcon.description(),
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .clickable {
                                // `copy` changes only the visibility flag, so the rest of the
                                // file-browser UI state is kept.
                                fileBrowserUiState.value = fileBrowserUiState.value.copy(isAddStorageWindowVisible = false)
                            },
                    )
                }

                LazyColumn {
                    // One row per provider type in enum order, except `TEST`, which is never
                    // offered.
                    items(SupportedStorageProviderType.values().filter { it != SupportedStorageProviderType.TEST }) { item ->
                        storageProviderItem(
                            item,
                            processAction,
                            isAndroidPermissionNeeded,
                            localRequestedButNoPermission,
                            showDrivePicker,
                            localDrives,
                            fileBrowserUiState
                        )
                    }
                }
            }

        }
    }
    // Sits outside the picker/card branch, so this step runs whichever of the two is showing.
    if (localRequestedButNoPermission.value) {
        // Without a needed permission, the request is sent straight from composition. The flag is
        // cleared first so the next recomposition does not send it again.
        if (isAndroidPermissionNeeded.not()) {
            localRequestedButNoPermission.value = false
            processAction(RequestLocalStorage(localDrives.value.single()))
            fileBrowserUiState.value = fileBrowserUiState.value.copy(isAddStorageWindowVisible = false)
        } else {
            // Dismissing only clears the flag and leaves the add-storage window open. A grant does
            // the same three steps as the no-permission path.
            StoragePermissionComposable(
                onDismiss = {
                    localRequestedButNoPermission.value = false
                },
                onGranted = {
                    localRequestedButNoPermission.value = false
                    processAction(RequestLocalStorage(localDrives.value.single()))
                    fileBrowserUiState.value = fileBrowserUiState.value.copy(isAddStorageWindowVisible = false)
                }
            )
        }
    }
}
