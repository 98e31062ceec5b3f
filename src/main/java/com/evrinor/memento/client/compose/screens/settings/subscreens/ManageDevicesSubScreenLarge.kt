/*
 * Renders the large-layout device management screen from the identity state's device list. While
 * that list is null it shows a spinner and a retrieving message. Once loaded, it shows a header
 * card, one item per device and a footer, or a couldn't-retrieve message if the list is empty. On
 * first composition a coroutine runs refreshDevicesLoop with the communicator's action processor,
 * and it is cancelled when the screen is disposed. Rename and remove overlays appear whenever the
 * shared settings screen state names a device to rename or remove.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.communicator
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ManageDevicesSubScreenLarge(identityState: State<IdentityState>, storageState: State<UserFileStorageState>, settingsScreenStateMutable: MutableState<MementoSettingsScreenState>) {
    val processAction = communicator()
    // The launch block and the onDispose callback both come from the first composition, so they
    // capture this same variable, which lets dispose cancel the loop's Job.
    var checkerJob: Job? = null

    // remember keeps the first MutableState passed in, and reads through this delegate make the
    // screen recompose when a child composable sets a device to rename or remove.
    var settingsScreenState by remember { settingsScreenStateMutable }
    // The constant key means the loop starts once per entry into composition and is not restarted
    // on recomposition.
    LaunchedEffect(true) {
        checkerJob = launch {
            refreshDevicesLoop(processAction)
        }
    }

    // Stop the device checker when the screen leaves the composition
    DisposableEffect(true) {
        onDispose {
            checkerJob?.cancel()
        }
    }

    // A null list means devices are not loaded yet. The Box block returns Unit, so the elvis
    // fallback runs only in that null case.
    identityState.value.userDevices?.let { userDevices ->
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            if (userDevices.size != 0) {
                LazyColumn(modifier = Modifier.padding(start = 80.dp, top = 64.dp, end = 24.dp).width(416.dp)) {
                    item {
                        Card(Modifier.fillMaxWidth().padding(bottom = 16.dp), elevation = 4.dp) {
                            MediumHeader(MementoStrings.mementoDeviceManagementStrings.manageDevices)
                        }
                    }
                    // Items are index-based, so each DeviceListItem receives its index plus the
                    // whole list.
                    items(userDevices.size) { index ->
                        DeviceListItem(index, userDevices, identityState, settingsScreenStateMutable)
                    }

                    item {
                        deviceListFooter(processAction)
                    }
                }
            } else {
                Text(MementoStrings.mementoDeviceManagementStrings.couldntRetrieveDevices)
            }
            // Overlays come after the list inside the Box, so they draw on top of it, and both can
            // show at once if both fields are set.
            settingsScreenState.deviceToRename?.let {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Card(modifier = Modifier, elevation = 6.dp) {
                        RenameDeviceContent(processAction, settingsScreenStateMutable)
                    }
                }
            }
            settingsScreenState.deviceToRemove?.let {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    RemoveDeviceAlertDialog(settingsScreenState.deviceToRemove!!.deviceId, settingsScreenState.deviceToRemove!!.name, settingsScreenStateMutable)
                }
            }


        }
    } ?: run {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            CircularProgressIndicator()
            Text(text = MementoStrings.mementoDeviceManagementStrings.retrievingDevices)
        }
    }

}
