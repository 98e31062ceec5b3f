/*
 * Renders the compact registration screen, where the user types an e-mail to ask for a connector
 * code or switches to the link screen. Local Compose state holds the edited e-mail, a waiting flag
 * that locks input, and flags for the terms and privacy dialogs. The incoming IdentityState
 * unlocks the controls and supplies the error alert. Every user action goes out through the
 * communicator function: RequestConnectorCode on submit, stack navigation tokens on the link
 * button, and HideAlertDialog when the alert is dismissed. The waiting flag is set on submit and
 * is cleared only when a new state arrives with no running operations.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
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
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.client.ui.RemoveFromStack
import com.evrinor.identity.client.common.statemachine.HideAlertDialog
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.RequestConnectorCode
import com.evrinor.identity.client.common.ui.LinkScreenNavigationToken
import com.evrinor.identity.client.common.ui.RegisterScreenNavigationToken
import com.evrinor.identity.common.localization.IdentityStrings
import com.evrinor.memento.client.common.legal.PrivacyPolicy
import com.evrinor.memento.client.common.legal.Terms

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * appName fills the explanation text. isKeyboardShowing only decides whether the top spacer is
 * drawn. state is read for running operations and for the error alert.
 */
@Composable
fun RegisterScreenSmall(state: State<IdentityState>, appName: String, isKeyboardShowing: Boolean) {


    // remember keeps the holder from the first composition, so edits written through uiState
    // persist across recompositions. Holders returned by later calls to registerUiStateExtractor
    // are ignored.
    val uiStateHolder = registerUiStateExtractor()
    var uiState by remember { uiStateHolder }

    // True from a submit until an idle state arrives. While it is true, both the text field and
    // the sign-up button are disabled.
    val waitForStateUpdateHolder = remember { mutableStateOf(false) }
    var waitForStateUpdate by waitForStateUpdateHolder

    // Every action on this screen, from navigation to code requests to alert dismissal, is sent
    // through this function.
    val processAction = communicator()

    // requester scrolls the e-mail field into view, and scope runs the delayed call that does it
    // from the focus handler.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    val focusManager = LocalFocusManager.current

    // showTos and showPP pick which legal text is shown. Any dismissal clears both.
    val showTosHolder = remember { mutableStateOf(false) }
    var showTos by showTosHolder

    val showPPHolder = remember { mutableStateOf(false) }
    var showPP by showPPHolder

    // Shared by verticalScroll and the drag handler below, so both move the same offset.
    val scrollState = rememberScrollState()

    // This runs whenever a new state value arrives, so the controls unlock as soon as a state update arrives
    // with no running operations.
    LaunchedEffect(state.value) {
        // The effect is keyed on the state value, so a new value that equals the old one does not
        // rerun it. For example, after a submit, a state that still lists a running operation
        // keeps the controls locked, and the next state with none unlocks them.
        if (state.value.operations.runningOperations().isEmpty()) {
            waitForStateUpdate = false
        }
    }


    Scaffold(
        topBar = { },
        content = { padding ->
            Box(contentAlignment = Alignment.Center) {
                // Drawn first in the Box, so the faint cloud (three quarters of the size, alpha
                // 0.2, aligned to the end) sits behind the form.
                Column(modifier = Modifier.fillMaxSize(),    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End) {
                    Image(painter = EvriNorDrawables.backgroundCloud.asPainter(), contentDescription = EvriNorDrawables.backgroundCloud.description(), modifier = Modifier.fillMaxSize(0.75f), alpha = 0.2f)
                }

                // Vertical drags scroll the content
                val dragState = remember(scrollState) {
                    { delta: Float ->
                        scrollState.dispatchRawDelta(-1 * delta)
                        // The delta is negated, so a 30 px downward drag dispatches -30 and moves
                        // the content back toward the top. Unit is returned because the draggable
                        // state expects a lambda returning Unit, while dispatchRawDelta returns
                        // the consumed amount.
                        Unit
                    }
                }

                Column(modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .draggable(
                        state = rememberDraggableState(dragState),
                        orientation = Orientation.Vertical
                    )
                    .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start) {

                    // With the keyboard up, the 40 dp top gap is dropped to leave more room for
                    // the form.
                    if (isKeyboardShowing == false) {
                        Spacer(modifier = Modifier.height(40.dp))
                    }

                    Column(verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start) {
                        Text(modifier = Modifier.padding(bottom = 16.dp),
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.registrationTitleSmall("mement\u014d"),
                            color = MaterialTheme.colors.primary,
                            fontSize = 36.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Start,
                            style = TextStyle(lineHeight = 48.sp))
                        Spacer(modifier = Modifier.height(25.dp))
                        Text(modifier = Modifier.align(Alignment.CenterHorizontally),
                            text = IdentityStrings.registerOrAddDeviceScreenStrings.explanationText(appName),
                            textAlign = TextAlign.Start,
                            fontSize = 18.sp)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Column(modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start) {


                        // The e-mail is read once per composition. The handlers below read uiState
                        // again at call time, so they see the latest value.
                        val currentEmail = uiState.currentEmail
                        val clearLastChar = remember {
                            {
                                // Shift+Backspace drops one trailing character, so "ab@c" becomes
                                // "ab@". On an empty e-mail, dropLast leaves it empty. The lambda
                                // is remembered once but still works because it goes through the
                                // uiState delegate each time.
                                uiState = uiState.copy(currentEmail = uiState.currentEmail.dropLast(1))
                            }
                        }
                        // On the keyboard's Done action, the trimmed e-mail is sent first, then
                        // the field locks and focus is cleared. This is the reverse order of the
                        // sign-up button, which locks before sending.
                        TextField(
                            value = currentEmail,
                            modifier = Modifier
                                .testTag("emailTextFieldTag")
                                .onShiftAndBackspacePressed(onPressed = clearLastChar)
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .align(Alignment.CenterHorizontally)
                                .bringIntoViewRequester(requester)
                                .onFocusEvent {
                                    // Give the keyboard time to appear before scrolling the field into view
                                    if (it.isFocused) {
                                        // Each focus gain launches its own coroutine, so repeated
                                        // focus changes can queue several scroll requests.
                                        scope.launch {
                                            // Waits 300 ms before scrolling, in milliseconds.
                                            delay(300)
                                            requester.bringIntoView()
                                        }
                                    }
                                },
                            enabled = waitForStateUpdate.not(),
                            placeholder = { },
                            trailingIcon = { },
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    processAction(RequestConnectorCode(uiState.currentEmail.trim()))
                                    waitForStateUpdate = true
                                    focusManager.clearFocus()
                                }
                            ),
                            singleLine = true,
                            maxLines = 1,
                            colors = TextFieldDefaults.textFieldColors(
                                backgroundColor = MaterialTheme.colors.background,
                                focusedIndicatorColor = EvriNorColors.Shade700.composeColor(),
                            ),
                            onValueChange = { value: String ->
                                // Newlines are stripped from the entered e-mail
                                val inputValue = if (value.contains("\n")) {
                                    value.filter { it != '\n' }
                                } else {
                                    value
                                }
                                uiState = uiState.copy(
                                    currentEmail = inputValue)
                            }
                        )
                        // The links only raise the dialog flags; the dialog itself is drawn at the
                        // bottom of the Box.
                        TosPPClickableText(tosPP = TosPPAnnotatedString(),
                            onClickTos = { showTos = true },
                            onClickPP = { showPP = true })
                        Spacer(modifier = Modifier.height(40.dp))
                        Button(
                            onClick = {
                                waitForStateUpdate = true
                                processAction(RequestConnectorCode(uiState.currentEmail.trim()))
                                                      },
                            modifier = Modifier
                                .testTag("signupButtonTag")
                                .padding(bottom = 16.dp)
                                .fillMaxWidth()
                                .height(48.dp),
                            enabled = waitForStateUpdate.not(),
                            colors = ButtonDefaults.buttonColors(backgroundColor = EvriNorColors.Primary500.composeColor())
                        ) {
                            Text(text = IdentityStrings.registerOrAddDeviceScreenStrings.signMeUp, fontSize = 18.sp)
                        }
                        // Clears the local form state, then pushes the link screen before removing
                        // this one. The stack therefore always holds a screen between the two
                        // actions.
                        OutlinedButton(
                            onClick = {
                                uiState = uiState.clearState()
                                processAction(AddToStack(LinkScreenNavigationToken))
                                processAction(RemoveFromStack(RegisterScreenNavigationToken))
                                      },
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = 16.dp),
                            border = BorderStroke(0.dp, Color.Transparent),
                            colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent, contentColor = EvriNorColors.Primary600.composeColor()),
                        ) {
                            Text(text = IdentityStrings.registerOrAddDeviceScreenStrings.alreadyHaveAnAccount)
                        }

                    }
                }

                // If both flags are true, the terms text is the one shown.
                if (showTos || showPP) {
                    val (title, content) = if (showTos) Terms.title to Terms.content else PrivacyPolicy.title to PrivacyPolicy.content
                    // Clicking outside the card or on the card closes whichever legal text is
                    // open.
                    DialogBackground(onClick = {
                        showTos = false
                        showPP = false
                    })
                    TosPPCard(title = title, content = content, isLargeScreen =  false, onClick = {
                        showTos = false
                        showPP = false
                    })
                }

                // The alert is drawn after the legal dialog, so it appears above it when both are
                // present.
                if (state.value.errorAlert != null) {
                    // state.value is read again here. The null check above is on the same snapshot
                    // within this composition.
                    val errorAlert = state.value.errorAlert!!
                    // createAlertRegardingTheFailure builds the dialog from the failure. Its
                    // dismiss callback and the background click both send HideAlertDialog, and the
                    // alert stays until a state without errorAlert arrives.
                    val alert = createAlertRegardingTheFailure(failure = errorAlert) {
                        processAction(HideAlertDialog())
                    }
                    DialogBackground(onClick = { processAction(HideAlertDialog()) })
                    EvriNorAlertDialogComposable(
                        dialog = alert
                    )
                }
            }
        }
    )
}
