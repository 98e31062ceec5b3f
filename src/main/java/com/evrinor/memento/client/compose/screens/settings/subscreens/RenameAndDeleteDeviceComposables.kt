/*
 * Renames a device from the settings screen through a modal-style dialog. RenameDeviceContent
 * reads deviceToRename from the shared settings state and, while it is set, shows
 * RenameDeviceDialog for that device. The dialog keeps its own editable copy of the name. It sends
 * Enter, the keyboard Done action and the Rename button through one handler that forwards only
 * non-empty text, while Escape and Cancel call onCancel. RenameDeviceContent turns a rename into a
 * RenameDevice action and clears deviceToRename in either case, which removes the dialog on the
 * next recomposition.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.client.compose.composeColor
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.RenameDevice
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import androidx.compose.runtime.MutableState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

@Composable
fun RenameDeviceDialog(
    deviceToEdit: Device,
    onCancel: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Remembered without a key, so the text is seeded from deviceToEdit only once per composition
    // slot. The selection at the name's length puts the cursor after the last character; for a
    // six-letter name that is offset 6.
    val textFieldState = remember {
        mutableStateOf(
            TextFieldValue(
                text = deviceToEdit.name,
                selection = TextRange(deviceToEdit.name.length)
            )
        )
    }

    // Empty text is ignored and the dialog stays open. Only emptiness is checked, so text made
    // only of spaces is still passed to onRename.
    val renameDevice = {
        if (textFieldState.value.text.isNotEmpty()) {
            onRename(textFieldState.value.text)
        }
    }

    val focusRequester = remember {
        FocusRequester()
    }

    // Keyed on deviceToEdit, so focus is requested on first composition and again whenever a
    // different device is passed in. The focus target is the Column, which lets its onKeyEvent
    // handler see Enter and Escape.
    LaunchedEffect(deviceToEdit) {
        focusRequester.requestFocus()
    }


    Box(
        modifier = Modifier
            .width(328.dp)
            .clickable(false) {
            }
            .clip(ShapeUtil.roundedCornerShape)
    )

    Column(
        modifier = Modifier
            .width(328.dp)
            .clip(ShapeUtil.roundedCornerShape)
            .background(MaterialTheme.colors.surface)
            .padding(horizontal = 24.dp)
            .padding(top = 24.dp, bottom = 22.dp)
            .focusRequester(focusRequester)
            .onKeyEvent {
                // Only key-down events act, so one press triggers its action once. Returning false
                // for key-up and other keys lets those events continue to the rest of the tree.
                if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (it.key) {
                    // Returning true marks Enter as consumed after the same checked rename used by
                    // the Done action and the Rename button.
                    Key.Enter -> {
                        renameDevice()
                        true
                    }
                    // Escape closes through onCancel without checking the text.
                    Key.Escape -> {
                        onCancel()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
    ) {
        // The title joins the localized rename label and the device's current name with a space.
        // It shows the original name, not the text being edited.
        Text(
            modifier = Modifier.padding(bottom = 24.dp),
            text = "${MementoStrings.mementoFileBrowserScreenStrings.rename} ${deviceToEdit.name}",
            color = MementoColors.Shade800.composeColor(),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row {
            Image(
                painter = MementoDrawables.rename.asPainter(),
                MementoDrawables.rename.description(),
                modifier = Modifier.padding(bottom = 4.dp),
            )
            BasicTextField(
                modifier = Modifier
                    .onShiftAndBackspacePressed {
                        // Shift+Backspace always removes the last character of the text, wherever
                        // the cursor is, and keeps the old selection. On empty text, dropLast(1)
                        // leaves it empty.
                        textFieldState.value =
                            textFieldState.value.copy(text = textFieldState.value.text.dropLast(1))
                    }
                    .fillMaxWidth()
                    .padding(start = 8.dp),
                singleLine = true,
                value = textFieldState.value,
                keyboardOptions = KeyboardOptions.Default.copy(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        renameDevice()
                    }
                ),
                onValueChange = {
                    textFieldState.value = it
                })
        }


        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(MementoColors.Shade700.composeColor())
        )

        // The actions sit at the right edge, below the divider.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.End
        ) {
            // Cancel does the same as Escape.
            TextButton(
                content = {
                    Text(text = MementoStrings.mementoFileBrowserScreenStrings.cancel)
                },
                onClick = {
                    onCancel()
                })
            // Rename uses the same empty-text guard as Enter and Done.
            TextButton(
                content = {
                    Text(text = MementoStrings.mementoFileBrowserScreenStrings.rename)
                },
                onClick = {
                    renameDevice()
                }
            )
        }
    }

}

/**
 * The rename dialog for the settings state's deviceToRename: a new name is sent as RenameDevice;
 * either way the dialog closes.
 */
@Composable
fun RenameDeviceContent(
    processAction: (Action) -> Unit,
    settingsScreenState: MutableState<MementoSettingsScreenState>,
) {
    // While deviceToRename is null, nothing is composed. Clearing it is therefore how the dialog
    // is dismissed.
    val device = settingsScreenState.value.deviceToRename ?: return
    // Copies the settings state with deviceToRename set to null and leaves every other field
    // unchanged.
    val close = { settingsScreenState.value = settingsScreenState.value.copy(deviceToRename = null) }
    // On rename, the RenameDevice action carries the captured device's id and the new text. It is
    // dispatched before close clears the state, and the id comes from the local val rather than
    // from the state.
    RenameDeviceDialog(
        deviceToEdit = device,
        onCancel = close,
        onRename = {
            processAction(RenameDevice(device.deviceId, it))
            close()
        },
    )
}
