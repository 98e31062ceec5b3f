/*
 * Renders one entry of a lazy device list. It picks the device at the given index and passes it,
 * with the identity state's current device, to DeviceManagementComposable, then draws a divider
 * below it. The delete and details callbacks set the device passed back into the shared settings
 * state.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.model.crypto.Device
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState

@Composable
fun LazyItemScope.DeviceListItem(
    index: Int,
    devices: List<Device>,
    identityState: State<IdentityState>,
    settingsScreenState: MutableState<MementoSettingsScreenState>
) {
    // An index outside devices throws.
    val device = devices[index]
    // The !! throws if the identity state has no current device. This item must only be composed
    // after one is known.
    val currentDevice = identityState.value.currentDevice!!

    DeviceManagementComposable(
        device = device,
        currentDevice = currentDevice,
        onShowDeleteDialog = {
            settingsScreenState.value = settingsScreenState.value.copy(deviceToRemove = it)
        },
        onShowDetailsDialog = {
            settingsScreenState.value = settingsScreenState.value.copy(deviceToRename = it)
        }
    )

    // Padding comes before height and background, so only the 2 dp strip is coloured. Each item
    // gains 16 + 2 + 16 = 34 dp below the device content.
    Spacer(
        modifier = Modifier
            .padding(top = 16.dp, bottom = 16.dp)
            .fillMaxWidth()
            .height(2.dp)
            .background(EvriNorColors.Shade200.composeColor)
    )
}
