/*
 * Puts a text button under the device list that sends AddToStack with
 * AdderAddDeviceScreenInSettingsToken.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.common.localization.IdentityStrings
import com.evrinor.memento.client.compose.AdderAddDeviceScreenInSettingsToken

/**
 * Under the device list: links a new device, opening the adder's screen over the settings.
 */
@Composable
fun deviceListFooter(processAction: (Action) -> Unit) {
    // Each click sends one AddToStack with the same token through the caller's processAction. The
    // label comes from the identity module's add-device strings.
    TextButton(onClick = { processAction(AddToStack(AdderAddDeviceScreenInSettingsToken)) }, modifier = Modifier.padding(vertical = 16.dp)) {
        Text(IdentityStrings.registerOrAddDeviceScreenStrings.addDeviceTitle)
    }
}
