/*
 * Renders a dialog that either renames an existing file item or names a new folder, chosen by
 * isRename. Typing edits a remembered TextFieldValue. Enter, the keyboard Done action and the
 * action button all run one submit lambda, which passes that state holder and the shared file
 * browser UI state to onCreateFolderOrRenameConfirmed. Escape and Cancel close the dialog by
 * writing fileActionSelectedToPerform = null into the same shared state. The Box and the Column
 * share a height: the Column measures itself and the Box takes that measured height.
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.ui.MementoColors

@Composable
fun CreateFolderOrRenameActionDialog(fileItem: MementoFileItem, isRename: Boolean) {
    val communicator = communicator()

    // Writing fileBrowserUiState through the delegate goes back into this shared holder, so
    // changes made here reach the rest of the file browser.
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    var fileBrowserUiState by remember {
        fileBrowserUiStateMutable
    }

    // Starts at 0.dp, so the Box has no height until the Column has been laid out once.
    var boxHeight by remember {
        mutableStateOf(0.dp)
    }

    val density = LocalDensity.current

    // Renaming pre-fills the current name, while creating starts from an empty field.
    val nameToTakeOver = if (isRename) {
        fileItem.name
    } else {
        ""
    }
    val actionText = if (isRename) {
        MementoStrings.mementoFileBrowserScreenStrings.rename
    } else {
        MementoStrings.mementoFileBrowserScreenStrings.create
    }
    val textFieldStateMutable = remember {
        // The selection is collapsed at the end of the text, so the caret follows the last
        // character. For "notes.txt" it sits at offset 9 and nothing is selected.
        mutableStateOf(TextFieldValue(text = nameToTakeOver, selection = TextRange(nameToTakeOver.count())))
    }
    var textFieldState by textFieldStateMutable

    val typeName = if (fileItem is MementoFolder) {
        MementoStrings.mementoFileBrowserScreenStrings.folder
    } else {
        MementoStrings.mementoFileBrowserScreenStrings.file
    }

    // A file's new name or folder is resolved against its parent, and the !! throws if that parent
    // is null. A folder is its own destination.
    val destinationFolder = when (fileItem) {
        is MementoFile -> fileItem.parent!!
        is MementoFolder -> fileItem
    }
    val focusRequester = remember { FocusRequester() }

    // Keyed on fileItem, so focus is requested on first composition and again whenever a different
    // item is shown.
    LaunchedEffect(fileItem) {
        focusRequester.requestFocus()
    }

    // The MutableState itself is passed rather than its value, so the callee can read the text as
    // it is at submit time.
    val submitAction = {
        onCreateFolderOrRenameConfirmed(isRename, communicator, fileItem, destinationFolder, textFieldStateMutable, fileBrowserUiStateMutable)
    }

    // Transparent backdrop that takes the measured height of the dialog column
    Box(modifier = Modifier
        .width(328.dp)
        .height(boxHeight)
        .clickable(false) { }
        .clip(ShapeUtil.roundedCornerShape)
        .background(Color.Transparent)
        .padding(horizontal = 24.dp)
        .padding(start = 0.dp, top = 24.dp, end = 0.dp, bottom = 22.dp))

    Column(
        modifier = Modifier
            .width(328.dp)
            .clip(ShapeUtil.roundedCornerShape)
            .background(MaterialTheme.colors.surface)
            .onGloballyPositioned {
                // onGloballyPositioned reports the size in pixels, and the density converts it to
                // dp for boxHeight. For example, 600 px at density 2.0 becomes 300.dp.
                boxHeight = with(density) { it.size.height.toDp() }
            }
            .padding(horizontal = 24.dp)
            .padding(start = 0.dp, top = 24.dp, end = 0.dp, bottom = 22.dp)
            .onPreviewKeyEvent {
                // Only KeyDown is handled, so the matching KeyUp does not run the action a second
                // time.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (it.key) {
                    // Preview events reach this Column before the text field. Returning true
                    // consumes Enter so the field never receives it.
                    Key.Enter -> {
                        submitAction()
                        true
                    }

                    // Escape closes the dialog by clearing fileActionSelectedToPerform. The create
                    // dialog uses the same flag.
                    Key.Escape -> {
                        fileBrowserUiState = fileBrowserUiState.copy(
                            fileActionSelectedToPerform = null,
                        )
                        true
                    }

                    else -> false
                }
            }) {
        // The rename title joins the action word and the type name with two spaces. The create
        // title shows only the folder-name label.
        if (isRename) {
            Text(
                text = "${MementoStrings.mementoFileBrowserScreenStrings.rename}  $typeName",
                modifier = Modifier
                    .padding(bottom = 24.dp),
                color = composeColor(MementoColors.Shade800),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            Text(
                text = MementoStrings.mementoFileBrowserScreenStrings.folderName,
                modifier = Modifier
                    .padding(bottom = 24.dp),
                color = composeColor(MementoColors.Shade800),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Row {
            Image(
                MementoDrawables.rename.asPainter(), contentDescription = MementoDrawables.rename.description(), modifier = Modifier.padding(bottom = 4.dp)
            )
            BasicTextField(
                value = textFieldState, onValueChange = {
                                                             textFieldState = it
                }, modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    // Shift+Backspace removes the last character
                    .onShiftAndBackspacePressed {
                        // dropLast(1) on empty text returns empty text, so pressing it on an empty
                        // field changes nothing. The selection is copied over unchanged.
                        textFieldState = textFieldState.copy(text = textFieldState.text.dropLast(1))
                    }
                    .padding(start = 8.dp), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = {
                        submitAction()
                }), singleLine = true
            )

        }


        // Draws the underline beneath the borderless BasicTextField.
        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(composeColor(MementoColors.Shade700))
        )


        // Arrangement.End pushes both buttons to the right edge, with Cancel before the action
        // button.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp), horizontalArrangement = Arrangement.End) {

            // Like Escape, this only clears the selected action and does not submit anything.
            TextButton(onClick = {
                fileBrowserUiState = fileBrowserUiState.copy(
                    fileActionSelectedToPerform = null,
                )
            }) {
                Text(MementoStrings.mementoFileBrowserScreenStrings.cancel)
            }
            TextButton(onClick = {
                submitAction()
            }) {
                // The label reads rename or create depending on isRename, matching the action
                // submitAction performs.
                Text(actionText, fontWeight = FontWeight.SemiBold)
            }
        }
    }

}
