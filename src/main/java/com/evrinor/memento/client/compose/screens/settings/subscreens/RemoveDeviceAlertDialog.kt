/*
 * Shows the confirmation before a device is removed from the account, with the device name in the
 * message. Accepting sends RemoveDevice with the device's id through communicator(). Accepting and
 * cancelling both set deviceToRemove to null in the settings state, and that null is what marks
 * the dialog as closed.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.ConfirmationDialog
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogText
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.model.user.DeviceId
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.common.localization.MementoStrings

@Composable
fun RemoveDeviceAlertDialog(
    deviceId: DeviceId,
    deviceName: String,
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>
) {
    // Only the instance passed on first composition is kept. A different MutableState passed on
    // recomposition is ignored.
    var settingsScreenStateDelegate by remember { settingsScreenStateMutable }


    val processAction = communicator()
    // Both actions write through the delegate remembered above. Each replaces the state with a
    // copy in which only deviceToRemove changes, so the sub-screen and deviceToRename stay as they
    // were.
    val dialog =
        ConfirmationDialog(
            EvriNorAlertDialogText(
                MementoStrings.mementoFileBrowserScreenStrings.areYouSure,
                "${MementoStrings.mementoFileBrowserScreenStrings.removeStorage}: $deviceName",
                EvriNorStrings.commonStrings.ok,
                EvriNorStrings.commonStrings.cancel
            ),
            acceptAction = {
                processAction(RemoveDevice(deviceId))
                settingsScreenStateDelegate = settingsScreenStateDelegate.copy(
                    deviceToRemove = null
                )

            },
            refuseAction = remember {
                {
                    // Only deviceToRemove is cleared, and no device is removed on cancel.
                    settingsScreenStateDelegate = settingsScreenStateDelegate.copy(
                        deviceToRemove = null
                    )

                }
            }
        )
    // The dialog value is built anew on each recomposition. Only refuseAction is remembered, and
    // it keeps the delegate captured at first composition.
    EvriNorAlertDialogComposable(dialog = dialog)
}
