/*
 * Shows a fixed-width modal for renaming a storage: a title with the current name, an icon beside
 * a single-line text field, and Cancel and Rename buttons. Enter, the keyboard's Done action and
 * the Rename button all go through renameStorage. Escape and Cancel go through exitRename. Both
 * routes hide the dialog by clearing the dialog flag and the selected storage in the shared file
 * browser UI state. The dialog's measured height is kept in boxHeight so the transparent backdrop
 * drawn first gets the same size.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRenameStorage
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

@Composable
fun RenameStorageActionDialog(storageId: String, storageName: String) {

    // The function obtained here receives the UserRequestedRenameStorage request; the dialog sends
    // nothing else through it.
    val processAction = communicator()
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // Assigning to fileBrowserUiState writes back to the state object from the file browser
    // provider, so clearing isRenameStorageDialogVisible and selectedStorage closes the dialog for everything
    // that reads that state.
    var fileBrowserUiState by remember { fileBrowserUiStateMutable }
    // Seeded with the current name so the field opens pre-filled; remember has no key, so edits
    // survive recomposition and a changed storageName does not reset the text while the dialog
    // stays composed.
    var newName by remember { mutableStateOf(storageName) }
    // Pixels, starting at 0, so the backdrop has no height until the Column is first laid out.
    var boxHeight by remember { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    // Runs on first composition and again whenever storageId changes; the Column must hold focus
    // so its preview key handler receives Enter and Escape.
    LaunchedEffect(storageId) {
        focusRequester.requestFocus()
    }

    // An empty name sends nothing and leaves the dialog open; for example "Photos" sends
    // (storageId, "Photos", storageName) and then closes. Only length is checked, so a name of
    // spaces is sent.
    val renameStorage = {
        if (newName.length > 0) {
            processAction(UserRequestedRenameStorage(storageId, newName, storageName))
            // Close the modal dialog once the rename has been requested
            fileBrowserUiState =
                fileBrowserUiState.copy(isRenameStorageDialogVisible = false, selectedStorage = null)

        }
    }
    // Closes the dialog without sending any request.
    val exitRename = {
        fileBrowserUiState =
            fileBrowserUiState.copy(isRenameStorageDialogVisible = false, selectedStorage = null)
    }

    // Transparent backdrop matching the dialog's measured height
    Box(
        modifier = Modifier.width(328.dp).height(with(LocalDensity.current) { boxHeight.toDp() })
            .clickable(
                enabled = false
            ) {}
            .clip(ShapeUtil.roundedCornerShape)
            .background(Color.Transparent),
    )

    // The Column is both the measured source for boxHeight and the focus target that handles keys.
    Column(
        modifier = Modifier.width(328.dp)
            .clip(
                ShapeUtil.roundedCornerShape
            )
            .background(MaterialTheme.colors.surface)
            .onGloballyPositioned {
                // Reported in pixels and turned into dp in the backdrop through LocalDensity; for
                // example 600 px at density 2.0 becomes 300 dp.
                boxHeight = it.size.height
            }
            .padding(horizontal = 24.dp).padding(top = 24.dp, bottom = 22.dp)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent {
                // Key-up and other event types return false and pass through, so each key press
                // acts only once.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Preview handlers run on this parent before the text field, and returning true
                // consumes the key, so the field never sees Enter or Escape.
                if (it.key == Key.Enter) {
                    renameStorage()
                    true
                } else if (it.key == Key.Escape) {
                    exitRename()
                    true
                } else {
                    false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title shows the name as it was when the dialog opened, not the edited text.
        Text(
            "${MementoStrings.mementoFileBrowserScreenStrings.rename} ${storageName}",
            modifier = Modifier.padding(bottom = 24.dp),
            color = MementoColors.Shade800.composeColor(),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
        ) {
            Image(
                painter = MementoDrawables.rename.asPainter(),
                contentDescription = MementoDrawables.rename.description(),
                modifier = Modifier.padding(bottom = 4.dp)
            )

            // Shift+Backspace removes one trailing character; dropLast on an empty string returns
            // an empty string, so an empty field stays empty. The Done action gives on-screen
            // keyboards the same path to renameStorage as the Enter key.
            BasicTextField(
                modifier = Modifier.fillMaxWidth()
                    .onShiftAndBackspacePressed { newName = newName.dropLast(1) }
                    .padding(start = 8.dp),
                value = newName,
                onValueChange = { newName = it },
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    renameStorage()
                }),
                singleLine = true
            )
        }
        //TODO: extract this property and color properly
        Divider(
            modifier = Modifier.fillMaxWidth()
                .height(2.dp)
                .background(MementoColors.Shade700.composeColor()),
        )
        // The buttons reuse the lambdas bound to Escape and Enter, so clicking and typing behave
        // the same.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = exitRename) {
                Text(MementoStrings.mementoFileBrowserScreenStrings.cancel.uppercase())
            }
            // Clicking with an empty field does nothing, because renameStorage returns early.
            TextButton(onClick = renameStorage) {
                Text(
                    MementoStrings.mementoFileBrowserScreenStrings.rename.uppercase(),
                    modifier = Modifier
                )
            }


        }
    }
}
