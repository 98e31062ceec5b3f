/*
 * Builds the body of a dialog for freeing device slots: title, explanation, a scrolling
 * keep-checkbox list, an optional warning and a remove button. The keep set and the validity flag
 * are MutableState owned by the caller, so checkbox taps and button presses write into them and
 * recompose this content. Pressing the button either sends one RemoveDevice action per unchecked
 * device or sets the flag that shows the warning.
 */
package com.evrinor.identity.client.common.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The device limit dialog's content: what the subscription allows, a row per device (all kept at
 * first, the current device always) and a button that removes the devices left unchecked, once
 * at least numberToRemove are; with fewer it asks for more instead.
 */
fun devicesLimitContent(
    productFriendlyName: String,
    deviceLimit: UInt,
    devices: Map<String, Device>,
    currentDevice: Device,
    keepList: MutableState<Set<String>>,
    inputsValid: MutableState<Boolean>,
    numberToRemove: UInt,
    coroutineScope: CoroutineScope,
    processAction: (Action) -> Unit
): @Composable () -> Unit = {
    val strings = MementoStrings.mementoDeviceManagementStrings
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top) {
        Text(text = strings.limitTitle, color = EvriNorColors.Primary800.composeColor(), style = EvriNorTextStyles.h5)
        Text(
            text = strings.limitExplanation(productFriendlyName, deviceLimit, numberToRemove),
            modifier = Modifier.padding(vertical = 16.dp),
            style = EvriNorTextStyles.body
        )
        // weight(1f) gives the device list the space left between the texts and the button, and
        // the list scrolls when the devices do not fit.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Checkbox state is looked up by map key in keepList, while the current device is
            // found by comparing deviceId values.
            devices.forEach { (id, device) ->
                DeviceWithCheckboxForLimit(id in keepList.value, id, device, device.deviceId == currentDevice.deviceId) { pressedId, isSelected ->
                    keepList.value = if (isSelected) keepList.value + pressedId else keepList.value - pressedId
                    // Any checkbox change clears the warning, so the warning reappears only after
                    // the next press with too few devices unchecked.
                    inputsValid.value = true
                }
            }
        }
        if (!inputsValid.value) {
            Text(text = strings.uncheckMore(numberToRemove), color = EvriNorColors.Error700.composeColor(), style = EvriNorTextStyles.body)
        }
        Button(
            onClick = {
                val removed = devices.filterKeys { it !in keepList.value }.values
                if (removed.size.toUInt() >= numberToRemove) {
                    // Example: numberToRemove is 2 and three of five devices are unchecked, so 3
                    // >= 2 and one coroutine sends three RemoveDevice actions in the map's order.
                    coroutineScope.launch { removed.forEach { processAction(RemoveDevice(it.deviceId)) } }
                } else {
                    // With fewer removals than needed nothing is sent; the flag makes the
                    // uncheckMore text appear above the button.
                    inputsValid.value = false
                }
            },
            modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(backgroundColor = EvriNorColors.Primary500.composeColor())
        ) {
            Text(text = strings.removeDevices, color = EvriNorColors.Shade100.composeColor())
        }
    }
}
