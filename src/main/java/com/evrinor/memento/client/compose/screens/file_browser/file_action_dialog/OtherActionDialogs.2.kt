/*
 * Shows a full-screen, centred confirmation dialog for removing one storage. The dialog reads and
 * writes the file browser's shared UI state through a MutableState taken from
 * FileBrowserLocalProviders. It sends the removal request through the dispatcher returned by
 * communicator().
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.ConfirmationDialog
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogText
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.model.user.DeviceId
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRemoveStorage
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.common.localization.MementoStrings

/**
 * Confirms removal of one storage. Confirm, cancel and a tap on the background all clear
 * selectedStorage and hide the dialog. Only confirm sends UserRequestedRemoveStorage.
 */
@Composable
fun RemoveStorageAlertDialog(storageId: String, storageName: String) {
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // The remembered value is the provider's MutableState object itself, so assignments through
    // this delegate change the state other readers of that object see.
    var fileBrowserUiStateDelegate by remember { fileBrowserUiStateMutable }


    val processAction = communicator()
    // The message line joins the removeStorage label with the name, so storageName "Photos" yields
    // "<label>: Photos".
    val dialog =
        ConfirmationDialog(
            EvriNorAlertDialogText(
                MementoStrings.mementoFileBrowserScreenStrings.areYouSure,
                "${MementoStrings.mementoFileBrowserScreenStrings.removeStorage}: $storageName",
                EvriNorStrings.commonStrings.ok,
                EvriNorStrings.commonStrings.cancel
            ),
            acceptAction = remember(processAction, storageId) {
                {
                    // The request carries only storageId; storageName is used just for display.
                    // The accept lambda is re-remembered when processAction or storageId changes,
                    // so it never dispatches a stale id.
                    processAction(UserRequestedRemoveStorage(storageId))
                    // copy keeps every other field of the UI state and changes only these two.
                    fileBrowserUiStateDelegate = fileBrowserUiStateDelegate.copy(
                        selectedStorage = null,
                        isRemoveStorageDialogVisible = false
                    )

                }
            },
            refuseAction = remember {
                {
                    // Has no remember keys because it touches only the delegated state, never the
                    // id or dispatcher.
                    fileBrowserUiStateDelegate = fileBrowserUiStateDelegate.copy(
                        selectedStorage = null,
                        isRemoveStorageDialogVisible = false
                    )

                }
            }
        )
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // DialogBackground is emitted before the dialog inside the Box, so the dialog draws above
        // it.
        DialogBackground {
            fileBrowserUiStateDelegate = fileBrowserUiStateDelegate.copy(
                selectedStorage = null,
                isRemoveStorageDialogVisible = false
            )

        }
        EvriNorAlertDialogComposable(dialog = dialog)
    }
}
