/*
 * Shows file-browser dialogs driven by a shared FileBrowserUiState held in a MutableState. The
 * action in fileActionSelectedToPerform and the items in filesAndFoldersSelected decide which
 * dialog ShowActionDialog composes. Closing paths write back a copy of that state with the
 * visibility flag off and the action or selection cleared. Item details are not shown in a dialog
 * here; they are requested from the storage state machine through communicator events.
 * ShowRenameStorageDialog follows the same pattern for renaming a storage, using
 * isRenameStorageDialogVisible and selectedStorage.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.RemoveItemMetadata
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowItemMetadata
import com.evrinor.memento.client.compose.screens.file_browser.FileAction
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.FileBrowserUiState
import com.evrinor.memento.common.model.files.MementoFileItem

// Picks the dialog for the selected file action and displays it.
@Composable
fun ShowActionDialog(
    storageState: State<UserFileStorageState>,
    fileBrowserUiStateMutable: MutableState<FileBrowserUiState>,
    modifier: Modifier = Modifier
) {
    // remember keeps the first MutableState passed in, so later recompositions with a different
    // instance still read and write the original one.
    val fileBrowserUiState = remember {
        fileBrowserUiStateMutable
    }
    val selectedAction = fileBrowserUiState.value.fileActionSelectedToPerform
    val selectedFilesAndFolders = fileBrowserUiState.value.filesAndFoldersSelected

    // SHOW_DETAILS gets no background because it sends events instead of composing a dialog. For
    // every other action, the lambda given to DialogBackground hides the dialog and clears the
    // selected action.
    if (selectedAction != FileAction.SHOW_DETAILS) {
        DialogBackground {
            fileBrowserUiState.value =
                fileBrowserUiState.value.copy(
                    isFileActionDialogVisible = false,
                    fileActionSelectedToPerform = null
                )
        }
    }
    val processAction = communicator()
    val isActionProcessed = remember {
        mutableStateOf(false)
    }
    // Nothing is composed until both an action and a selection exist.
    if (selectedFilesAndFolders != null && selectedAction != null) {
        when (selectedAction) {
            // MOVE and COPY share one dialog, which tells them apart only by the fileAction
            // argument.
            FileAction.MOVE -> {
                MoveOrCopyActionDialog(
                    storageState = storageState,
                    set = selectedFilesAndFolders,
                    modifier = modifier,
                    fileAction = selectedAction,
                )
            }

            FileAction.COPY -> {
                MoveOrCopyActionDialog(
                    storageState = storageState,
                    set = selectedFilesAndFolders,
                    modifier = modifier,
                    fileAction = selectedAction,
                )
            }

            FileAction.RENAME -> {
                // Rename needs exactly one item; any other count, including an empty set, throws
                // during composition.
                if (selectedFilesAndFolders.count() != 1) {
                    throw RuntimeException("Source set invalid in rename")
                }
                CreateFolderOrRenameActionDialog(selectedFilesAndFolders.first(), isRename = true)

            }

            FileAction.DELETE -> {
                storageState.value.validationRequestWaitingForPermission
                DeleteActionDialog(selectedFilesAndFolders) {
                    fileBrowserUiState.value = fileBrowserUiState.value.copy(
                        isFileActionDialogVisible = false,
                        fileActionSelectedToPerform = null
                    )
                }
            }
            FileAction.MULTI_SELECT -> {
                fileBrowserUiState.value = fileBrowserUiState.value.copy(
                    isMultiSelect = true
                )
            }
            FileAction.DOWNLOAD -> {
                //Not yet
            }
            FileAction.ADD_FOLDER -> {
                // The same single-item rule applies here; the item goes to the shared dialog with
                // isRename set to false.
                if (selectedFilesAndFolders.count() != 1) {
                    throw RuntimeException("Source set invalid in add folder")
                }
                CreateFolderOrRenameActionDialog(
                    selectedFilesAndFolders.first(),
                    isRename = false
                )

            }

            // singleOrNull gives null for zero or several selected items, and in that case only
            // RemoveItemMetadata is sent. For exactly one item, the old metadata is cleared first
            // and then the new request is sent. The selection is then set to null, which fails the
            // check above on the next composition, so these events are not sent again.
            FileAction.SHOW_DETAILS -> {
                val singleItem = fileBrowserUiState.value.filesAndFoldersSelected?.singleOrNull()

                processAction(RemoveItemMetadata)
                singleItem?.let { itemToInspect ->
                    processAction(UserRequestedShowItemMetadata(itemToInspect))
                    fileBrowserUiState.value = fileBrowserUiState.value.copy(
                        isFileActionDialogVisible = false,
                        filesAndFoldersSelected = null
                    )
                }
            }
        }
    }

}

/**
 * Shows the storage rename dialog for storageId and storageName over a DialogBackground whose
 * lambda hides the dialog and clears selectedStorage.
 */
@Composable
fun ShowRenameStorageDialog(
    storageId: String,
    storageName: String,
    fileBrowserUiStateMutable: MutableState<FileBrowserUiState>,
) {
    val fileBrowserUiState = remember {
        fileBrowserUiStateMutable
    }

    DialogBackground {
        fileBrowserUiState.value =
            fileBrowserUiState.value.copy(
                isRenameStorageDialogVisible = false,
                selectedStorage = null
            )
    }
    RenameStorageActionDialog(storageId, storageName)
}
