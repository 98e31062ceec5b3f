/*
 * Shows a modal add-device overlay for wide layouts, in which this device offers an exchange code
 * to a new device as a QR image or as plain text. Two inputs drive it: a non-null code replaces
 * the spinner with the QR, and a failure shown while the code is still null replaces the spinner
 * with an error message. Every dismissal path (system back, a tap on the dimmed backdrop, the exit
 * icon) sends the same two actions in the same order: first abort the exchange-point adding, then
 * back-pressed. One remembered flag switches the code panel between QR mode and text-code mode.
 */
package com.evrinor.identity.client.compose.screens.add_device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.util.BackHandler
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.identity.client.common.statemachine.AdderSideAbortAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.AddingDeviceFailure
import com.evrinor.identity.client.compose.StringToQRCodeImageBitmap
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.identity.common.localization.IdentityStrings

@Composable
fun AdderAddDeviceScreenLarge(exchangeCode: String?, exchangeCodeFailed: AddingDeviceFailure?) {
    // Each user action on this screen goes out through this one function, so every abort and back
    // press reaches the same receiver.
    val processAction = communicator()

    val interactionSource = remember { MutableInteractionSource() }
    val scrollState = rememberScrollState()

    // The flag starts false, which is QR mode with a large image. Setting it true shrinks the QR
    // image to a thumbnail and shows the code as text. Tapping the QR image sets it back to false.
    var showCodeInsteadOfQr by remember { mutableStateOf(false) }

    // The abort is sent before BackPressed, so the exchange-point adding is cancelled before the
    // back action is handled. The backdrop and the exit icon keep the same order.
    BackHandler(onBack = {
        println("Custom backhandler")
        processAction(AdderSideAbortAddingDeviceUsingExchangePoint)
        processAction(BackPressed)
    })

    // The dimmed full-screen backdrop is itself clickable, so any tap that lands outside the card
    // dismisses the overlay the same way as the back button.
    BoxWithConstraints(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxSize()
            .background(EvriNorColors.Black.composeColor(170))
            .clickable {
                println("Outside popup")
                processAction(AdderSideAbortAddingDeviceUsingExchangePoint)
                processAction(BackPressed)
            }
    ) {

        // The card has a fixed 934 by 612 dp size, so verticalScroll lets taller content scroll
        // inside it. The draggable modifier adds drag-to-scroll and negates the delta so content
        // follows the pointer. For example, a 20 px downward drag dispatches -20 and scrolls 20 px
        // back toward the top.
        Card(
            modifier = Modifier
                .width(934.dp)
                .height(612.dp)
                .verticalScroll(scrollState)
                .draggable(
                    state = rememberDraggableState { delta ->
                        scrollState.dispatchRawDelta(-1 * delta)
                    },
                    orientation = Orientation.Vertical
                )

                .clickable(interactionSource = interactionSource, indication = null) {
                    // This handler only logs. Its real job is to consume taps on the card, with
                    // the ripple suppressed by the null indication, so they do not reach the
                    // backdrop's clickable and close the overlay.
                    println("On card")
                }
        ) {

            // The row splits the card into two equal halves by weight: explanatory text on the
            // left, and the exit icon with the code panel on the right.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(bottom = 40.dp)
            ) {

                // The 88 dp end padding sits inside this column's half-width share, so it acts as
                // the gap between the two columns.
                Column(Modifier.padding(end = 88.dp).weight(.5f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = IdentityStrings.registerOrAddDeviceScreenStrings.addDeviceTitle,
                        modifier = Modifier.padding(top = 32.dp, start = 32.dp),
                        color = EvriNorColors.Primary800.composeColor(),
                        style = EvriNorTextStyles.h3
                    )

                    Text(
                        text = IdentityStrings.registerOrAddDeviceScreenStrings.heresHowTitle,
                        modifier = Modifier.padding(top = 40.dp, start = 32.dp),
                        color = EvriNorColors.Primary500.composeColor(),
                        style = EvriNorTextStyles.h4
                    )

                    Text(
                        text = IdentityStrings.registerOrAddDeviceScreenStrings.explanationText,
                        modifier = Modifier.padding(top = 40.dp, start = 32.dp),
                        style = EvriNorTextStyles.body
                    )

                    Text(
                        text = IdentityStrings.registerOrAddDeviceScreenStrings.explanationBulletPoints,
                        modifier = Modifier.padding(top = 40.dp, start = 32.dp),
                        style = EvriNorTextStyles.body
                    )

                    Text(
                        text = IdentityStrings.registerOrAddDeviceScreenStrings.explanationLastLine,
                        modifier = Modifier.padding(top = 40.dp, start = 32.dp),
                        style = EvriNorTextStyles.body
                    )
                }
                // End alignment puts the exit icon in the card's top-right corner. The centered
                // code panel below it fills the width it is given.
                Column(Modifier.weight(.5f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    Image(
                        painter = IdentityDrawables.exitIcon.asPainter(),
                        contentDescription = IdentityDrawables.exitIcon.description(),
                        modifier = Modifier.padding(32.dp).width(32.dp).height(32.dp).clickable {
                            // This is the same abort-then-back sequence as the backdrop and the
                            // system back handler.
                            processAction(AdderSideAbortAddingDeviceUsingExchangePoint)
                            processAction(BackPressed)
                        },
                        colorFilter = ColorFilter.tint(color = EvriNorColors.Shade900.composeColor())
                    )


                    // The rounded, tinted panel groups the QR area, the no-camera hint and the
                    // code toggle into one block.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.padding(top = 32.dp, end = 40.dp).background(
                            EvriNorColors.Primary100.composeColor(),
                            shape = RoundedCornerShape(8.dp)
                        )
                    ) {
                        // The same value feeds both the QR branch below and the text shown in code
                        // mode, so both views show one code.
                        val exchangeCodeValue = exchangeCode
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(top = 40.dp).fillMaxWidth()) {
                            // Three cases are checked in order: a present code shows the QR image,
                            // an absent code with no failure shows a spinner, and an absent code
                            // with a failure shows the error text. A failure is ignored once a
                            // code exists.
                            if (exchangeCodeValue != null) {
                                val imageSize = 260.dp
                                // 30.dp.value is the plain float 30, so the integer 30 is passed
                                // here. The screen density does not scale it.
                                val qrCode = StringToQRCodeImageBitmap(exchangeCodeValue, 30.dp.value.toUInt())
                                // The image is 260 dp in QR mode and 88 dp in text-code mode. A
                                // tap always sets the flag to false, so it restores the large QR
                                // from code mode and changes nothing in QR mode.
                                Image(
                                    bitmap = qrCode,
                                    contentDescription = "",
                                    modifier = Modifier
                                        .size(if (!showCodeInsteadOfQr) imageSize else 88.dp)
                                        .clickable {
                                            showCodeInsteadOfQr = false
                                        }
                                )
                            } else if (exchangeCodeFailed == null) {
                                CircularProgressIndicator()
                            } else {
                                Text("Failed, try again later")
                            }
                        }
                        Text(
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.noCamera,
                            modifier = Modifier.padding(top = 24.dp, start = 32.dp),
                            color = EvriNorColors.Primary900.composeColor(),
                            style = EvriNorTextStyles.h5
                        )
                        Text(
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.noWorries,
                            modifier = Modifier.padding(top = 8.dp, start = 32.dp),
                            style = EvriNorTextStyles.body
                        )
                        // The underlined link appears only in QR mode, and tapping it switches to
                        // text-code mode. It shows even while the code is still loading.
                        if (!showCodeInsteadOfQr) {

                            Text(
                                text = IdentityStrings.registerOrAddDeviceScreenStrings.selectCode,
                                modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 32.dp)
                                    .clickable {
                                        showCodeInsteadOfQr = true
                                    },
                                color = EvriNorColors.Primary500.composeColor(),
                                style = EvriNorTextStyles.body,
                                textDecoration = TextDecoration.Underline

                            )
                        } else {
                            Text(
                                IdentityStrings.registerOrAddDeviceScreenStrings.linkCodeTitle,
                                modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 32.dp),
                                color = EvriNorColors.Primary500.composeColor(),
                                style = EvriNorTextStyles.body
                            )
                            // If the user switched to code mode before a code arrived, this
                            // placeholder shows until the code is present. After that, the code
                            // itself is shown in heading style.
                            Text(
                                exchangeCodeValue ?: "Retrieving personal code",
                                modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 32.dp),
                                color = EvriNorColors.Primary900.composeColor(),
                                style = EvriNorTextStyles.h3
                            )
                        }

                    }
                }

            }

        }
    }
}
