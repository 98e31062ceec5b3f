/*
 * Renders the adder side of linking a new device as a popup card over a darkened full-screen
 * backdrop. The card shows explanatory strings and then a panel. The panel holds a QR image of the
 * exchange code, a progress spinner while neither a code nor a failure is known, or a failure
 * message. A local toggle swaps between the large QR view and a shrunken QR with the code written
 * out as text. All three exits (system back, tapping the backdrop, the exit icon) send the same
 * two actions through the communicator, abort first and then BackPressed.
 */
package com.evrinor.identity.client.compose.screens.add_device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.BackHandler
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.identity.client.common.statemachine.AdderSideAbortAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.AddingDeviceFailure
import com.evrinor.identity.client.compose.StringToQRCodeImageBitmap
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.identity.common.localization.IdentityStrings

/**
 * The two parameters choose what the panel shows. A non-null exchangeCode always shows the QR,
 * even if exchangeCodeFailed is also set. Only when the code is null does exchangeCodeFailed
 * choose between the spinner (null) and the failure text (non-null).
 */
@Composable
fun AdderAddDeviceScreenSmall(exchangeCode: String?, exchangeCodeFailed: AddingDeviceFailure?) {
    // processAction dispatches actions to whatever communicator() provides from the composition.
    // Every exit path below calls it twice in the same order, so the abort reaches the state
    // machine before the navigation back.
    val processAction = communicator()

    val scrollState = rememberScrollState()
    // Held with remember, so the QR/code toggle survives recomposition but resets when this screen
    // leaves the composition. It starts false, meaning the large QR view is shown.
    var showCodeInsteadOfQr by remember {
        mutableStateOf(false)
    }

    // Intercepts the system back gesture so that leaving the screen also aborts the exchange-point
    // session rather than only navigating away.
    BackHandler(onBack = {
        println("Custom backhandler")
        processAction(AdderSideAbortAddingDeviceUsingExchangePoint)
        processAction(BackPressed)
    })

    // Children of this box stack in declaration order, so the backdrop comes first and the
    // centered card is drawn on top of it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        // Seemingly empty clickable to catch click outside perimeter
        Box(
            modifier = Modifier.fillMaxSize()
                .background(EvriNorColors.Black.composeColor(170))
                .clickable {
                    // Sends the same abort-then-back pair as the back handler and the exit icon;
                    // keep all three in step when changing exit behaviour.
                    println("Outside popup")
                    processAction(AdderSideAbortAddingDeviceUsingExchangePoint)
                    processAction(BackPressed)
                }
        )

        // The 56dp top inset leaves more room above the card than on its other sides. Scrolling
        // comes from verticalScroll plus a separate vertical draggable whose delta is negated
        // before dispatch. Dragging the finger down 10px sends -10, moving the scroll position
        // 10px toward the top, so the content follows the finger.
        Card(
            modifier = Modifier.padding(start = 24.dp, top = 56.dp, end = 24.dp, bottom = 24.dp)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .draggable(
                    state = rememberDraggableState { delta ->
                        scrollState.dispatchRawDelta(-1*delta)
                    },
                    orientation = Orientation.Vertical
                ),
            backgroundColor = EvriNorColors.Shade100.composeColor()

        ) {
            // This column can grow taller than the card and relies on the card's scroll for the
            // rest to be reached.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Both children are weighted, so the row width is split 0.8 to 0.2 between title
                // and exit icon, padding included. On a 300dp row the title gets 240dp and the
                // icon slot 60dp.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = IdentityStrings.registerOrAddDeviceScreenStrings.addDeviceTitle,
                        modifier = Modifier
                            .padding(start = 24.dp, top = 40.dp, end = 24.dp)
                            .weight(0.8f),
                        style = EvriNorTextStyles.h3,
                        color = EvriNorColors.Primary800.composeColor()
                    )
                    // The icon is centred vertically through its own align modifier even though
                    // the row aligns children to Top.
                    Image(
                        modifier = Modifier.align(Alignment.CenterVertically)
                            .padding(top = 8.dp, end = 16.dp, bottom = 8.dp)
                            .weight(0.2f)
                            .clickable {
                                // Same two actions, in the same order, as the back handler and the
                                // backdrop click.
                                processAction(AdderSideAbortAddingDeviceUsingExchangePoint)
                                processAction(BackPressed)
                            },
                        painter = IdentityDrawables.exitIcon.asPainter(),
                        contentDescription = IdentityDrawables.exitIcon.description(),
                        colorFilter = ColorFilter.tint(color = EvriNorColors.Shade900.composeColor())
                    )
                }

                // The texts below are static strings from IdentityStrings. The last explanation
                // line is inset 32dp instead of 24dp.
                Text(
                    text = IdentityStrings.registerOrAddDeviceScreenStrings.heresHowTitle,
                    style = EvriNorTextStyles.h4,
                    color = EvriNorColors.Primary500.composeColor(),
                    modifier = Modifier.padding(start = 24.dp, top = 40.dp, end = 24.dp)
                )
                Text(
                    text = IdentityStrings.registerOrAddDeviceScreenStrings.explanationText,
                    style = EvriNorTextStyles.body,
                    modifier = Modifier.padding(start = 24.dp, top = 40.dp, end = 24.dp)
                )
                Text(
                    text = IdentityStrings.registerOrAddDeviceScreenStrings.explanationBulletPoints,
                    style = EvriNorTextStyles.body,
                    modifier = Modifier.padding(start = 24.dp, top = 40.dp, end = 24.dp)
                )
                Text(
                    text = IdentityStrings.registerOrAddDeviceScreenStrings.explanationLastLine,
                    style = EvriNorTextStyles.body,
                    modifier = Modifier.padding(start = 32.dp, top = 40.dp, end = 32.dp)
                )
                // height comes before padding, so the box takes 456dp in total. The 24dp padding
                // on every side leaves the rounded background 408dp tall and 48dp narrower than
                // the full width.
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .height(456.dp)
                        .padding(
                            start = 24.dp, top = 24.dp,
                            end = 24.dp, bottom = 24.dp
                        )
                        .background(
                            EvriNorColors.Primary100.composeColor(),
                            shape = RoundedCornerShape(8.dp)
                        ),

                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // A non-null code takes precedence over any failure value.
                        if (exchangeCode != null) {
                            // 30.dp.value is the plain float 30f, so 30u is passed as the size.
                            // The size shown on screen is set separately by the Image modifier
                            // below.
                            val qrCodeImageBitmap = StringToQRCodeImageBitmap(
                                content = exchangeCode,
                                size = 30.dp.value.toUInt()
                            )
                            // The image is 200dp while the QR view is active and shrinks to 88dp
                            // once the code text is shown.
                            Image(
                                bitmap = qrCodeImageBitmap,
                                contentDescription = "",
                                modifier = Modifier
                                    .padding(top = 24.dp)
                                    .size((if (!showCodeInsteadOfQr) 200 else 88).dp)
                                    .clickable {
                                        // Clicking the image switches back to the large QR view;
                                        // in that view the click changes nothing.
                                        showCodeInsteadOfQr = false
                                    }
                            )
                        } else if (exchangeCodeFailed == null) {
                            // Reached only when both parameters are null: no code and no failure
                            // yet.
                            CircularProgressIndicator()
                        } else {
                            // Reached when the code is null and a failure is set; the failure
                            // value itself is not read here.
                            Text(text = "Failed, try again later")
                        }
                        Text(
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.noCamera,
                            style = EvriNorTextStyles.h5,
                            color = EvriNorColors.Primary900.composeColor(),
                            modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp)
                        )

                        Text(
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.noWorries,
                            style = EvriNorTextStyles.body,
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                            textAlign = TextAlign.Center,

                            )
                        // The toggle shows either the link that reveals the code or the code
                        // itself, never both.
                        if (!showCodeInsteadOfQr) {

                            Text(text = IdentityStrings.registerOrAddDeviceScreenStrings.selectCode,
                                color = EvriNorColors.Primary500.composeColor(),
                                textDecoration = TextDecoration.Underline,
                                style = EvriNorTextStyles.body,
                                modifier = Modifier
                                    .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 32.dp)
                                    .clickable {
                                        // Setting the toggle shrinks the QR image above and
                                        // replaces this link with the code title and text.
                                        showCodeInsteadOfQr = true
                                    }
                            )
                        } else {
                            // Shown only after the link was clicked. With a code present, the way
                            // back to the large view is clicking the shrunken image.
                            Text(
                                text = IdentityStrings.registerOrAddDeviceScreenStrings.linkCodeTitle,
                                style = EvriNorTextStyles.body,
                                color = EvriNorColors.Primary500.composeColor(),
                                modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 32.dp)
                            )
                            // The select-code link is offered even while no code exists, so this
                            // null case is reachable. In that case the fixed placeholder is shown,
                            // and no image is present to switch back with.
                            Text(
                                exchangeCode ?: "Retrieving personal code",
                                style = EvriNorTextStyles.h3,
                                color = EvriNorColors.Primary900.composeColor(),
                                modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 32.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
