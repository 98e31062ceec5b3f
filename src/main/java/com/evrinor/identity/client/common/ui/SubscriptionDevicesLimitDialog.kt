/*
 * Builds the dialog shown when a subscription's device limit is exceeded, along with the row used
 * for each device in it. createDeviceSubscriptionLimitDialog returns a composable lambda. When
 * that lambda is composed, it creates remembered state (the set of kept storage IDs, an
 * input-validity flag, a coroutine scope and the action dispatcher) and hands it, with the device
 * data, to devicesLimitContent inside a fixed-size card over a tinted background.
 * DeviceWithCheckboxForLimit draws one device row and reports each toggle to its caller as a
 * storage ID plus the new selection. The current device is always shown as checked and cannot be
 * toggled.
 */
package com.evrinor.identity.client.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.MementoSubscriptionsProducts

/**
 * Returns a lambda instead of drawing directly, so the limit, device map and subscription are
 * captured once and the remember calls run only when the lambda is composed.
 */
fun createDeviceSubscriptionLimitDialog(
    deviceLimit: UInt,
    devices: Map<String, Device>,
    currentDevice: Device,
    currentSubscription: EvriNorSubscription
): @Composable () -> Unit {
    return {
        val processAction = communicator()
        // Starts from every key of devices, so each device begins as kept; remember keeps this
        // same state object across recompositions.
        val keepList = remember { mutableStateOf(devices.keys) }
        val inputsValid = remember { mutableStateOf(true) }
        val coroutineScope = rememberCoroutineScope()
        // Unsigned subtraction of the limit from the device count, so 5 devices with a limit of 3
        // gives 2 devices to remove.
        val numberToRemove = devices.size.toUInt() - deviceLimit
        // The product's enum name is lowercased first, so a name such as PREMIUM becomes
        // "premium", and the next step turns it into "Premium".
        val productFriendlyName =
            MementoSubscriptionsProducts.Version1.fromProduct(currentSubscription.product).name.lowercase()
        val renderedString =
            productFriendlyName.replaceFirstChar {
                it.uppercase()
            }
        // Draws a 70% alpha Primary900 backdrop behind the card.
        DialogBackground(EvriNorColors.Primary900.composeColor().copy(alpha = 0.7f)) {

        }
        // Fixed at 500 by 700 dp with 24 dp side padding, so the layout does not grow with the
        // number of devices.
        Card(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .width(500.dp)
                .height(700.dp),
            elevation = 6.dp,
            content = devicesLimitContent(
                productFriendlyName = renderedString,
                deviceLimit = deviceLimit,
                devices = devices,
                currentDevice = currentDevice,
                keepList = keepList,
                inputsValid = inputsValid,
                numberToRemove = numberToRemove,
                coroutineScope = coroutineScope,
                processAction = processAction
            )
        )
    }
}

@Composable
fun DeviceWithCheckboxForLimit(
    startAsSelected: Boolean,
    storageId: String,
    device: Device,
    isCurrentDevice: Boolean,
    onPress: (storageId: String, isSelected: Boolean) -> Unit
) {
    // rememberSaveable keeps the selection across recreation, and startAsSelected is read only on
    // first composition, so later changes to it are ignored.
    var isSelected by rememberSaveable() { mutableStateOf(startAsSelected) }
    Row(
        modifier = Modifier
            .clickable() {
                // Clicking anywhere on the row flips the selection and reports the new value;
                // clicks on the current device are ignored.
                if (isCurrentDevice.not()) {
                    isSelected = isSelected.not()
                    onPress(storageId, isSelected)
                }
            }
            .padding(top = 16.dp, bottom = 16.dp)
            .height(24.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {

        // The current device is shown checked whatever isSelected holds, and it is disabled so the
        // user cannot uncheck it.
        Checkbox(
            checked = isCurrentDevice || isSelected,
            onCheckedChange = {
                if (isCurrentDevice.not()) {
                    // The local state is updated before onPress, the same order as the row click,
                    // so the callback always receives the value now on screen.
                    isSelected = it
                    onPress(storageId, it)
                }

            },
            modifier = Modifier
                .scale(0.8f),
            enabled = isCurrentDevice.not()
        )
        // JVM and NATIVE devices get the computer icon, while IOS and ANDROID get the mobile icon.
        val platformIcon = when (device.deviceType) {
            DeviceType.JVM -> MementoDrawables.deviceComputer
            DeviceType.IOS -> MementoDrawables.deviceMobile
            DeviceType.ANDROID -> MementoDrawables.deviceMobile
            DeviceType.NATIVE -> MementoDrawables.deviceComputer
            DeviceType.WEB -> TODO()
        }
        // Mirrors the icon mapping so the content description matches the picture shown.
        val platformIconTranslation = when (device.deviceType) {
            DeviceType.JVM -> MementoStrings.mementoDeviceManagementStrings.deviceTypeComputer
            DeviceType.IOS -> MementoStrings.mementoDeviceManagementStrings.deviceTypeSmartphone
            DeviceType.ANDROID -> MementoStrings.mementoDeviceManagementStrings.deviceTypeSmartphone
            DeviceType.NATIVE -> MementoStrings.mementoDeviceManagementStrings.deviceTypeComputer
            DeviceType.WEB -> TODO()
        }
        Image(
            platformIcon.asPainter(),
            contentDescription = platformIconTranslation,
            modifier = Modifier
                .size(20.dp)
        )
        // Kept to a single ellipsized line so that a long device name stays on one row.
        Text(
            text = device.name,
            modifier = Modifier
                .padding(start = 8.dp, end = 8.dp),
            color = EvriNorColors.Shade800.composeColor(),
            fontSize = 14.sp,
            fontWeight = FontWeight.Companion.SemiBold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Only the current device gets the highlighted "this device" badge after its name.
        if (isCurrentDevice) {

            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .background(
                        EvriNorColors.Primary100.composeColor(), RoundedCornerShape(2.dp)
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = MementoStrings.mementoDeviceManagementStrings.thisDevice,
                    modifier = Modifier
                        .padding(start = 4.dp, end = 4.dp, bottom = 4.dp),
                    color = EvriNorColors.Primary500.composeColor(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Companion.Bold
                )
            }
        }
    }
}
