/*
 * Wraps reads and writes of Compose MutableState holders used by the file browser action dialogs
 * in small private accessor pairs, grouped by dialog: folder creation, storage rename, delete,
 * expensive transfer and thumbnail. The one internal entry point, onCreateFolderOrRenameConfirmed,
 * reads the typed name from a TextFieldValue holder and turns it into a rename or folder-creation
 * action passed to processAction. It then writes a copied FileBrowserUiState back. Each write
 * assigns MutableState.value, so Compose recomposes readers of that holder after the change.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.runtime.MutableState
import com.evrinor.common.statemachine.Action
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFolderCreation
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRename
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * Returns the raw number inside the Dp, so 48.dp reads back as 48f.
 */
private fun readCreateFolderBoxHeight(boxHeight: MutableState<Dp>): Float =
    boxHeight.value.value

private fun writeCreateFolderBoxHeight(boxHeight: MutableState<Dp>, f: Float) {
    // Converts back to Dp, so a round trip through readCreateFolderBoxHeight keeps the number
    // unchanged, e.g. 48f becomes 48.dp.
    boxHeight.value = f.dp
}

private fun readCreateFolderTextField(textFieldState: MutableState<TextFieldValue>): TextFieldValue =
    textFieldState.value

private fun writeCreateFolderTextField(textFieldState: MutableState<TextFieldValue>, value: TextFieldValue) {
    textFieldState.value = value
}

// Empty names are ignored; otherwise the request is sent and the UI state is updated.
internal fun onCreateFolderOrRenameConfirmed(
    isRename: Boolean,
    processAction: (Action) -> Unit,
    fileItem: MementoFileItem,
    destination: MementoFolder,
    textFieldState: MutableState<TextFieldValue>,
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>
) {
    // Only the text of the TextFieldValue is checked, and the selection is ignored. Only a
    // zero-length string is rejected, so a name made only of spaces still goes through.
    if (readCreateFolderTextField(textFieldState).text.isNotEmpty()) {
        // isRename picks the action. Rename uses fileItem and ignores destination, while folder
        // creation uses destination and ignores fileItem.
        if (isRename) {
            processAction(UserRequestedRename(fileItem, readCreateFolderTextField(textFieldState).text))
        } else {
            processAction(
                UserRequestedFolderCreation(
                    readCreateFolderTextField(textFieldState).text,
                    destination
                )
            )
        }
        // Runs only after processAction returns. copy keeps every other FileBrowserUiState field,
        // clears the chosen action and empties the selection, so two selected files become an
        // empty set.
        writeCreateFolderOrRenameUiState(
            fileBrowserUiState,
            readCreateFolderOrRenameUiState(fileBrowserUiState).copy(
                fileActionSelectedToPerform = null,
                filesAndFoldersSelected = setOf()
            )
        )
    }
}

/**
 * Create-folder and rename share this pair because both paths end in the same UI state reset.
 */
private fun readCreateFolderOrRenameUiState(fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>): FileBrowserLocalProviders.FileBrowserUiState =
    fileBrowserUiState.value

private fun writeCreateFolderOrRenameUiState(
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    state: FileBrowserLocalProviders.FileBrowserUiState
) {
    fileBrowserUiState.value = state
}

/**
 * The rename, delete and thumbnail pairs act on the same FileBrowserUiState holder type as the
 * create-folder pair. Each one assigns a whole new state object rather than changing fields in
 * place.
 */
private fun readRenameStorageUiState(fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>): FileBrowserLocalProviders.FileBrowserUiState =
    fileBrowserUiState.value

private fun writeRenameStorageUiState(
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    state: FileBrowserLocalProviders.FileBrowserUiState
) {
    fileBrowserUiState.value = state
}

private fun readRenameStorageNewName(newName: MutableState<String>): String =
    newName.value

private fun writeRenameStorageNewName(newName: MutableState<String>, s: String) {
    newName.value = s
}

/**
 * This height is a plain Int, unlike the Dp holder used for folder creation, so no unit conversion
 * happens here.
 */
private fun readRenameStorageBoxHeight(boxHeight: MutableState<Int>): Int =
    boxHeight.value

private fun writeRenameStorageBoxHeight(boxHeight: MutableState<Int>, i: Int) {
    boxHeight.value = i
}

private fun readDeleteUiState(fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>): FileBrowserLocalProviders.FileBrowserUiState =
    fileBrowserUiState.value

private fun writeDeleteUiState(
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    state: FileBrowserLocalProviders.FileBrowserUiState
) {
    fileBrowserUiState.value = state
}

private fun readDeleteBoxHeight(boxHeight: MutableState<Int>): Int =
    boxHeight.value

private fun writeDeleteBoxHeight(boxHeight: MutableState<Int>, i: Int) {
    boxHeight.value = i
}

/**
 * The delete dialog keeps its permanent-delete flag and its action label in holders separate from
 * the shared UI state.
 */
private fun readDeletePermanently(permanentlyDelete: MutableState<Boolean>): Boolean =
    permanentlyDelete.value

private fun writeDeletePermanently(permanentlyDelete: MutableState<Boolean>, z: Boolean) {
    permanentlyDelete.value = z
}

private fun readDeleteActionText(actionText: MutableState<String>): String =
    actionText.value

private fun writeDeleteActionText(actionText: MutableState<String>, s: String) {
    actionText.value = s
}

private fun readExpensiveTransferBoxHeight(boxHeight: MutableState<Int>): Int =
    boxHeight.value

private fun writeExpensiveTransferBoxHeight(boxHeight: MutableState<Int>, i: Int) {
    boxHeight.value = i
}

/**
 * This flag belongs to the expensive transfer dialog, and the accessor passes the Boolean through
 * unchanged.
 */
private fun readDontAskAgainUntilNextChange(dontAskAgainUntilNextChange: MutableState<Boolean>): Boolean =
    dontAskAgainUntilNextChange.value

private fun writeDontAskAgainUntilNextChange(dontAskAgainUntilNextChange: MutableState<Boolean>, z: Boolean) {
    dontAskAgainUntilNextChange.value = z
}

private fun readThumbnailUiState(fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>): FileBrowserLocalProviders.FileBrowserUiState =
    fileBrowserUiState.value

/**
 * Replaces the whole state object. To change one field, a caller copies the value from
 * readThumbnailUiState first, as onCreateFolderOrRenameConfirmed does with its own pair.
 */
private fun writeThumbnailUiState(
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    state: FileBrowserLocalProviders.FileBrowserUiState
) {
    fileBrowserUiState.value = state
}
