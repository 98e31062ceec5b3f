/*
 * Renders the compact screen where a new device links to an existing identity, either by scanning
 * a QR code or by typing a link code. Every chosen code goes to the state machine through the
 * communicator as a NewDeviceSideStartExchangeByAddingDeviceCredentials event. LinkScreenSmall
 * keeps its own UI flags: the extracted register UI state, a submit lock, and whether the code
 * field and the explanation are visible. It reads the shared IdentityState to learn when
 * operations finish and whether an error alert must be shown. ShowLinkExplanationSmall draws the
 * help overlay and reports any tap on it through its callback, so the caller can hide it.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.client.ui.RemoveFromStack
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.identity.client.common.statemachine.HideAlertDialog
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.NewDeviceSideStartExchangeByAddingDeviceCredentials
import com.evrinor.identity.client.common.ui.LinkScreenNavigationToken
import com.evrinor.identity.client.common.ui.RegisterScreenNavigationToken
import com.evrinor.identity.client.compose.QrCodeScanner
import com.evrinor.identity.common.localization.IdentityStrings
import com.evrinor.utils.PlatformInformation

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LinkScreenSmall(state: State<IdentityState>, appName: String, isKeyboardShowing: Boolean) {
    // uiState reads and writes through the state object remembered on the first composition, and
    // delegation with by means that object is a mutable state; the extractor from the current call
    // is what QrScannerComposable receives further down.
    val uiStateExtractor = registerUiStateExtractor()
    var uiState by remember { uiStateExtractor }
    // Submit lock: set after a typed code is sent and cleared by the LaunchedEffect below. While
    // it is true, the code field, the Scan button and the Link button are disabled, but the
    // account button is not.
    var waitForStateUpdate by remember {
        mutableStateOf(false)
    }
    // Every event this screen emits goes through this one function: the link exchange, alert
    // dismissal and navigation stack changes.
    val communicator = communicator()
    // Tied to this composable, so coroutines launched from it are cancelled when the screen leaves
    // composition; it is used only to switch QR capture off.
    val coroutineScope = rememberCoroutineScope()
    // Toggled by the help icon in the code field, and cleared by a tap on the scaffold or on the
    // explanation overlay.
    var showExplanation by remember {
        mutableStateOf(false)
    }
    // Attached to the code field so that the field can ask to be scrolled into view when it gains
    // focus.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // A second scope, used only for the delayed bring-into-view requests from the code field's
    // focus handler.
    val defaultCoroutineScope = rememberCoroutineScope()
    // Used after the keyboard Done action to drop focus from the code field.
    val focusManager = LocalFocusManager.current
    // On devices with a camera, the code field stays hidden until the Link button is pressed once;
    // on devices without one, the field shows regardless of this flag.
    var showCodeField by remember {
        mutableStateOf(false)
    }

    // Clears the submit lock once the state machine reports no running operations. It runs
    // whenever a new state value arrives, so the field and Scan button re-enable as soon as the
    // exchange ends, whether it succeeded or failed.
    LaunchedEffect(state.value) {
        // Only an empty list of running operations releases the lock. While any operation is still
        // listed, the lock stays even though other parts of the state changed.
        if (state.value.operations.runningOperations().isEmpty()) {
            waitForStateUpdate = false
        }
    }

    // Remembered so the same scanner instance, and the callback set on it, survive recomposition;
    // this instance is passed to QrScannerComposable.
    var qrScanner by remember { mutableStateOf(QrCodeScanner()) }
    // Holds the last code already sent from the scanner, so the same string reported again does
    // not start a second exchange.
    var lastScannedCode by remember { mutableStateOf("") }
    // The callback is set again on every recomposition, so the lambda the scanner holds always
    // sees the current uiState and lastScannedCode.
    qrScanner.provideCapturedQrCodeCallback {
        composeLogger.debug("Got string $it")
        // Capture is turned off after every reported string, whether it is new or a repeat.
        coroutineScope.launch {
            qrScanner.captureQrCode = false
        }
        // For example, if the scanner reports "K7Q2" twice, the first report sends the exchange
        // and stores the code, and the second is skipped. Unlike the typed path, this path does
        // not set waitForStateUpdate.
        if (lastScannedCode != it) {
            // isLoading makes the content block below show the loading animation and clear
            // showQrScanner, which closes the scanner overlay.
            uiState = uiState.copy(isLoading = true)
            communicator(
                NewDeviceSideStartExchangeByAddingDeviceCredentials(
                    it,
                    DeviceType.bestGuessDeviceIdentifier
                )
            )
            lastScannedCode = it
        }
    }

    Scaffold(
        modifier = Modifier.pointerInput(1) {
            detectTapGestures(onTap = {
                showExplanation = false
            })
        }, topBar = {
            if (PlatformInformation.hasGestureNavigation()) {
                Column(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    //Do nothing
                }
            }
        },
        content = {
            Box(contentAlignment = Alignment.Center) {
                // Drawn first in the Box, so the lock image sits behind the form, end-aligned and
                // sized to 60% of the available space.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    Image(
                        EvriNorDrawables.lockIcon.asPainter(),
                        EvriNorDrawables.lockIcon.description(),
                        modifier = Modifier.fillMaxSize(0.6f)
                    )
                }

                // The form column is drawn over the image, with 24 dp side padding.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {

                    // The top spacer is dropped while the keyboard is showing, which leaves more
                    // height for the field and buttons.
                    if (!isKeyboardShowing) {
                        Spacer(modifier = Modifier.height(40.dp))
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.linkTitle,
                            modifier = Modifier.padding(bottom = 16.dp),
                            textAlign = TextAlign.Start,
                            fontSize = 36.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = MaterialTheme.colors.primary,
                            style = TextStyle(
                                lineHeight = 48.sp,
                            )
                        )

                        Spacer(modifier = Modifier.height(25.dp))
                        // The link text has appName inserted by IdentityStrings and is centred
                        // inside its column.
                        Text(
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.linkText(
                                appName
                            ),
                            modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                            fontSize = 18.sp,
                            textAlign = TextAlign.Start,
                        )
                    }

                    // The weighted spacer takes the leftover height and pushes the action column
                    // to the bottom of the screen.
                    Spacer(modifier = Modifier.weight(1.0F))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The field shows after the first Link press on camera devices, and always
                        // on devices without a camera.
                        if (showCodeField || !PlatformInformation.hasCamera()) {
                            val codeTextFieldColors = TextFieldDefaults.textFieldColors(
                                backgroundColor = MaterialTheme.colors.background,
                                focusedIndicatorColor = EvriNorColors.Shade700.composeColor()
                            )
                            // The stored code is uppercased on every edit and uppercased again for
                            // display. The keyboard Done action trims the code, sends it, sets the
                            // submit lock and clears focus, but unlike the Link button it does not
                            // set isLoading.
                            TextField(
                                value = uiState.currentLinkCode.uppercase(Locale.ROOT),
                                onValueChange = {
                                    var newValue = it
                                    if (it.contains("\n")) {
                                        // Newlines are removed, for example from pasted text:
                                        // "ab\ncd" becomes "abcd", which is then stored as "ABCD".
                                        newValue = it.filter { it != '\n' }
                                    }
                                    uiState = uiState.copy(
                                        currentLinkCode = newValue.uppercase(Locale.ROOT)
                                    )
                                },
                                modifier = Modifier.testTag("codeTextFieldTag")
                                    .onShiftAndBackspacePressed {
                                        // Shift plus Backspace removes the last stored character,
                                        // so "ABCD" becomes "ABC"; on an empty code, dropLast
                                        // leaves it empty.
                                        uiState = uiState.copy(
                                            currentLinkCode = uiState.currentLinkCode.dropLast(
                                                1
                                            )
                                        )
                                    }
                                    .fillMaxWidth()
                                    .padding(
                                        bottom = 16.dp
                                    )
                                    .align(Alignment.CenterHorizontally)
                                    .bringIntoViewRequester(bringIntoViewRequester)
                                    .onFocusEvent {
                                        // Each focus event with focus set launches a new request
                                        // that waits 300 ms and then asks for the field to be
                                        // scrolled into view.
                                        if (it.isFocused) {
                                            defaultCoroutineScope.launch {
                                                delay(
                                                    300
                                                )
                                                bringIntoViewRequester.bringIntoView()
                                            }
                                        }
                                    },
                                enabled = !waitForStateUpdate,
                                placeholder = {
                                    Text(
                                        text = IdentityStrings.registerOrAddDeviceScreenStrings.codeHint,
                                        fontWeight = FontWeight.Normal
                                    )
                                },
                                trailingIcon = {
                                    // The help icon and its word toggle the explanation overlay.
                                    // Tapping the overlay or the scaffold closes it.
                                    Row(
                                        modifier = Modifier.clickable {
                                            // A tap flips the flag, so a second tap on the icon
                                            // closes the overlay again.
                                            showExplanation = !showExplanation
                                        }.padding(end = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            EvriNorDrawables.baselineHelpOutline.asPainter(),
                                            EvriNorDrawables.baselineHelpOutline.description()
                                        )
                                        Text(text = IdentityStrings.registerOrAddDeviceScreenStrings.whatsThat)
                                    }
                                },
                                keyboardActions = KeyboardActions(onDone = {
                                    communicator(
                                        NewDeviceSideStartExchangeByAddingDeviceCredentials(
                                            uiState.currentLinkCode.trim().toString(),
                                            DeviceType.bestGuessDeviceIdentifier
                                        )
                                    )
                                    waitForStateUpdate = true
                                    focusManager.clearFocus()
                                }),
                                singleLine = true,
                                maxLines = 1,
                                colors = codeTextFieldColors
                            )
                        }

                        // The Scan button exists only on devices with a camera.
                        if (PlatformInformation.hasCamera()) {
                            // The button only sets showQrScanner, which shows the scanner below.
                            Button(
                                onClick = {
                                    uiState = uiState.copy(showQrScanner = true)
                                },
                                modifier = Modifier.padding(
                                    bottom = 16.dp
                                )
                                    .fillMaxWidth()
                                    .height(
                                        48.dp
                                    ),
                                enabled = !waitForStateUpdate,
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = EvriNorColors.Primary500.composeColor()
                                )
                            ) {
                                Icon(
                                    EvriNorDrawables.qrCodeScanner.asPainter(),
                                    contentDescription = EvriNorDrawables.qrCodeScanner.description(),
                                    modifier = Modifier.padding(end = 8.dp)
                                        .size(24.dp)
                                )
                                Text(text = IdentityStrings.registerOrAddDeviceScreenStrings.requestQrCodeScanning)
                            }
                        }
                        // With a camera, the first press only reveals the code field, and a later
                        // press submits the typed code. Without a camera every press submits.
                        // Like the keyboard Done action, this path sets waitForStateUpdate, and it
                        // also sets isLoading.
                        OutlinedButton(
                            onClick = {
                                if (!(showCodeField) && PlatformInformation.hasCamera()) {
                                    // The first press on a camera device only reveals the field,
                                    // and no event is sent.
                                    showCodeField = true
                                } else {
                                    // isLoading shows the loading animation until an error alert
                                    // appears or the local state is changed elsewhere.
                                    uiState = uiState.copy(isLoading = true)
                                    // Only leading and trailing whitespace is trimmed. For
                                    // example, " AB 12 " is sent as "AB 12".
                                    communicator(
                                        NewDeviceSideStartExchangeByAddingDeviceCredentials(
                                            uiState.currentLinkCode.trim().toString(),
                                            DeviceType.bestGuessDeviceIdentifier
                                        )
                                    )
                                    // The lock holds until the LaunchedEffect sees no running
                                    // operations.
                                    waitForStateUpdate = true
                                }
                            },
                            modifier = Modifier.testTag("linkButtonTag").padding(
                                bottom = 16.dp
                            ).fillMaxWidth().height(48.dp),
                            enabled = !waitForStateUpdate,
                            border = BorderStroke(2.dp, EvriNorColors.Primary600.composeColor()),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Transparent,
                                contentColor = EvriNorColors.Primary600.composeColor()
                            )
                        ) {
                            Text(text = IdentityStrings.registerOrAddDeviceScreenStrings.linkNow)
                        }
                        // This button is not tied to the submit lock, so it stays usable while an
                        // exchange runs. It resets the local UI state, pushes the register screen,
                        // and then removes this screen from the stack.
                        OutlinedButton(
                            onClick = {
                                uiState = uiState.clearState()
                                communicator(AddToStack(RegisterScreenNavigationToken))
                                communicator(RemoveFromStack(LinkScreenNavigationToken))
                            },
                            modifier = Modifier.align(alignment = Alignment.CenterHorizontally).padding(bottom = 16.dp),
                            border = BorderStroke(0.dp, Color.Transparent),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Transparent,
                                contentColor = EvriNorColors.Primary600.composeColor()
                            )
                        ) {
                            Text(text = IdentityStrings.registerOrAddDeviceScreenStrings.dontHaveAnAccount)
                        }
                    }
                }

                // Whenever the state carries an error alert, the local UI state is reset with
                // clearState during composition, and the alert is drawn above the form.
                state.value.errorAlert?.let { failure ->
                    uiState = uiState.clearState()
                    // The alert's dismiss callback sends HideAlertDialog, and the shared state is
                    // expected to drop errorAlert in response.
                    val alert = createAlertRegardingTheFailure(
                        failure = failure
                    ) {
                        communicator(HideAlertDialog())
                    }

                    // Tapping the dimmed backdrop also sends HideAlertDialog, so the alert can be
                    // closed from either place.
                    DialogBackground {
                        communicator(HideAlertDialog())
                    }

                    // The alert is drawn after its backdrop, so it sits on top of it.
                    EvriNorAlertDialogComposable(alert)

                }

                // The scanner overlay is drawn last in the Box, above the form and any alert, and
                // only when a camera exists and the Scan button has set showQrScanner.
                if (PlatformInformation.hasCamera() && uiState.showQrScanner) {
                    // The false argument is passed through unchanged to QrScannerComposable.
                    QrScannerComposable(state, uiStateExtractor, qrScanner, false)
                }
            }

            if (uiState.isLoading && state.value.errorAlert == null) {
                // While loading, and only when there is no error alert, the scanner flag is
                // cleared and a full-size loading animation covers the content.
                uiState = uiState.copy(showQrScanner = false)
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LoadingAnimation()
                }
            }
        }
    )

    // Drawn after the Scaffold, so the explanation overlay covers the whole screen, and any tap on
    // it closes it.
    if (showExplanation) {
        ShowLinkExplanationSmall {
            showExplanation = false
        }
    }
}

/**
 * The full-size box catches taps outside the card, and the card catches its own, so a tap anywhere
 * calls onClick.
 */
@Composable
fun ShowLinkExplanationSmall(onClick: () -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().clickable {
            onClick()
        },
        contentAlignment = Alignment.Center
    ) {
        // This interaction source is paired with indication = null, so tapping the card shows no
        // ripple while still calling onClick.
        val interactionSource = remember { MutableInteractionSource() }
        Card(
            modifier = Modifier.fillMaxWidth(0.8f).clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    onClick()
                }),
            backgroundColor = MaterialTheme.colors.background,
            elevation = 4.dp
        ) {
            Box(modifier = Modifier.padding(24.dp)) {
                // The explanation is a literal string rather than an IdentityStrings entry like
                // the rest of the screen's text.
                Text(text = "Links this device with existing Identity.\nClick \"Next\" to continue.")
            }
        }

    }
}
