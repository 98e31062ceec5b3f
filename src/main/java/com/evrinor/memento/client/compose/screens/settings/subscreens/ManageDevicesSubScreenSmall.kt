/*
 * Renders the compact device-management settings screen and the block shown for a single device.
 * ManageDevicesSubScreenSmall reads the device list from identityState. While that list is null it
 * shows a loading indicator. Once the list is present it shows the devices inside a card, or a
 * back row with an error text when no devices remain after filtering. A coroutine launched on
 * first composition runs refreshDevicesLoop. Rename and remove overlays are driven by the
 * deviceToRename and deviceToRemove fields of the shared settings state, which is also passed to
 * the header and list items. DeviceManagementComposable picks an icon and label from the device
 * type, hides the delete icon for the current device, and shows the date taken from the device's
 * verified ticket.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.deployment.getRootSignaturePublicKey
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.model.crypto.TicketValidityAndChain
import com.evrinor.common.model.crypto.validateAndGetLastPublicKey
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.identity.client.common.statemachine.RenameDevice
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen
import com.evrinor.memento.common.localization.MementoStrings

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun ManageDevicesSubScreenSmall(
    identityState: State<IdentityState>,
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>
) {

    val identityCommunicator = communicator()
    val settingsScreenState = remember { settingsScreenStateMutable }

    // Both effects below use the constant key true, so their lambdas run once and capture this
    // variable as it exists in the first composition. The job stored by the launch is therefore
    // the one the dispose handler later cancels; later recompositions create fresh nulls that
    // neither effect sees.
    var checkerJob: Job? = null

    // The constant key keeps the refresh loop from restarting on recomposition; it starts once
    // each time the screen enters composition.
    LaunchedEffect(true) {
        checkerJob = launch {
            refreshDevicesLoop(identityCommunicator)
        }
    }

    // Cancels the job launched above when the screen leaves composition.
    DisposableEffect(true) {
        onDispose {
            checkerJob?.cancel()
        }
    }


    // A null list shows the retrieving text and spinner in the else branch. The rename and remove
    // overlays exist only inside this non-null branch.
    if (identityState.value.userDevices != null) {
        // Devices that still carry the placeholder ticket are not listed
        val devices = identityState.value.userDevices!!.filter { it.evriNorIdentityTicket != EvriNorIdentityTicket.PLACEHOLDER_TICKER }
        val insets = LocalInsets.current
        // The status bar inset is added to the card's top margin, so an inset of 24dp gives a top
        // padding of 40dp.
        val top = insets.statusBarPaddingValues.calculateTopPadding()
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 16.dp,
                    top = 16.dp + top,
                    end = 16.dp,
                    bottom = 16.dp,
                )
        ) {
            // Emptiness is tested after filtering, so a list containing only placeholder-ticket
            // devices also shows the could-not-retrieve message.
            if (devices.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 24.dp, end = 24.dp)
                        .width(416.dp)
                ) {
                    // The header comes first, then one item per device, then the footer. Each
                    // device item receives its index together with the whole filtered list.
                    item {
                        DeviceManagementHeader(settingsScreenState)
                    }
                    items(devices.size) { itemIndex ->
                        DeviceListItem(itemIndex, devices, identityState, settingsScreenState)
                    }
                    item {
                        deviceListFooter(identityCommunicator)
                    }

                }
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Tapping the back row replaces only subScreen with SELECTION; copy keeps
                    // every other field of the settings state.
                    Row (
                        modifier = Modifier.clickable {
                            settingsScreenState.value = settingsScreenState.value.copy(
                                subScreen = SubSettingsScreen.SELECTION,
                            )
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                            contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .sizeIn(maxHeight = 24.dp),
                            colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor()),
                        )
                        Text(
                            text = MementoStrings.mementoDeviceManagementStrings.title,
                            color = EvriNorColors.Primary800.composeColor(),
                            style = EvriNorTextStyles.h4
                        )
                    }
                    Text(
                        text = MementoStrings.mementoDeviceManagementStrings.couldntRetrieveDevices,
                    )
                }

            }


            // The rename card is declared after the list inside the same Card, so it draws on top
            // of the list, centred, with elevation separating it visually.
            if (settingsScreenState.value.deviceToRename != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        elevation = 6.dp
                    ) {
                        RenameDeviceContent(identityCommunicator, settingsScreenState)
                    }
                }

            }

            // This null check guards the two !! reads of deviceToRemove below during this
            // composition. The dialog receives the original MutableState rather than the
            // remembered reference, and both refer to the same object.
            if (settingsScreenState.value.deviceToRemove != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    RemoveDeviceAlertDialog(
                        deviceId = settingsScreenState.value.deviceToRemove!!.deviceId,
                        deviceName = settingsScreenState.value.deviceToRemove!!.name,
                        settingsScreenStateMutable = settingsScreenStateMutable
                    )
                }

            }
        }

    } else {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = MementoStrings.mementoDeviceManagementStrings.retrievingDevices,
            )
            CircularProgressIndicator()
        }
    }


}

/**
 * Emits three rows: a header row with type icon, label and action icons; the device name; and the
 * ticket date. The last two rows are indented by 32dp, which lines them up with the label after
 * the 24dp icon and its 8dp end padding.
 */
@Composable
fun DeviceManagementComposable(
    device: Device,
    currentDevice: Device,
    onShowDeleteDialog: (Device) -> Unit,
    onShowDetailsDialog: (Device) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {

        // ANDROID and IOS share the mobile icon, and JVM and NATIVE share the computer icon.
        val drawableResource = when (device.deviceType) {
            DeviceType.ANDROID -> MementoDrawables.deviceMobile
            DeviceType.IOS -> MementoDrawables.deviceMobile
            DeviceType.JVM -> MementoDrawables.deviceComputer
            DeviceType.WEB -> {
                TODO()
            }

            DeviceType.NATIVE -> MementoDrawables.deviceComputer
        }
        Image(
            painter = drawableResource.asPainter(),
            contentDescription = drawableResource.description(),
            modifier = Modifier
                .padding(end = 8.dp)
                .size(24.dp)
        )

        // Labels follow the same grouping as the icons: smartphone for ANDROID and IOS, computer
        // for JVM and NATIVE.
        val deviceType = when (device.deviceType) {
            DeviceType.ANDROID -> MementoStrings.mementoDeviceManagementStrings.deviceTypeSmartphone
            DeviceType.IOS -> MementoStrings.mementoDeviceManagementStrings.deviceTypeSmartphone
            DeviceType.JVM -> MementoStrings.mementoDeviceManagementStrings.deviceTypeComputer
            DeviceType.WEB -> {
                TODO()
            }

            DeviceType.NATIVE -> MementoStrings.mementoDeviceManagementStrings.deviceTypeComputer
        }

        Text(
            text = deviceType,
            modifier = Modifier.padding(bottom = 4.dp),
            color = EvriNorColors.Shade500.composeColor(),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )

        // The weighted spacer takes all remaining width, pushing the edit and delete icons to the
        // end of the row.
        Spacer(Modifier.weight(1f))

        // The edit icon hands the device to onShowDetailsDialog; it is shown for every device,
        // including the current one.
        Image(
            painter = MementoDrawables.editDevice.asPainter(),
            contentDescription = EvriNorDrawables.operationsIcon.description(),
            modifier = Modifier
                .size(24.dp)
                .clickable { onShowDetailsDialog(device) }
        )

        // Devices are compared by deviceId only, so the delete icon is left out for the device
        // this client runs on and shown for all others.
        if (currentDevice.deviceId != device.deviceId) {
            Image(
                painter = MementoDrawables.deleteDevice.asPainter(),
                contentDescription = EvriNorDrawables.operationsIcon.description(),
                modifier = Modifier
                    .padding(start = 16.dp)
                    .size(24.dp)
                    .clickable { onShowDeleteDialog(device) }
            )
        }
    }
    Row(
        modifier = Modifier.padding(start = 32.dp, top = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A space is appended to the name before display; a name too long for the row is cut with
        // an ellipsis.
        Text(
            text = device.name + " ",
            color = EvriNorColors.Shade800.composeColor(),
            overflow = TextOverflow.Ellipsis,
        )

    }
    Row(
        modifier = Modifier.padding(start = 32.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The public key obtained from the ticket's signerChain, checked against the root
        // signature public key, is the key used to verify signedTicket. Verification returns the
        // signed payload as a string.
        val superTicketSigner = device.evriNorIdentityTicket.signerChain.validateAndGetLastPublicKey(getRootSignaturePublicKey())
        val ticketSlice = device.evriNorIdentityTicket.signedTicket
        val verifiedTicketStringData = CryptoSignature.verifyAndReturnDataAsString(ticketSlice, superTicketSigner)
        // The verified string is JSON. It is decoded into TicketValidityAndChain, not into an
        // EvriNorIdentityTicket, despite the variable name.
        val evriNorIdentityTicket = cryptoJson.decodeFromString(TicketValidityAndChain.serializer(), verifiedTicketStringData)

        // validFrom is converted to a local date in the system's default zone, and only the date
        // is shown, in the form LocalDate.toString gives. The shown day depends on the zone: an
        // instant at 23:30 UTC shows the following day in a zone at UTC+1.
        val date = evriNorIdentityTicket.validFrom.toLocalDateTime(TimeZone.currentSystemDefault()).date
        Text(
            text = date.toString(),
            color = EvriNorColors.Shade600.composeColor(),
            fontSize = 12.sp,
        )
    }

}
