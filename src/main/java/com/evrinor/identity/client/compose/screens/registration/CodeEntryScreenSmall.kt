/*
 * Shows the emailed-code entry step of registration on small screens: the address the code was
 * sent to, a link back to fix that address, an uppercase single-line code field and a submit
 * button. Submitting through the keyboard Done action or the button sends ClaimConnectorCode with
 * the trimmed code and a device identifier through the communicator. It also sets
 * waitForStateUpdate, which disables the field and button until a state arrives with no running
 * operations. Local flags open the terms or privacy dialog. A non-null errorAlert in the state
 * shows an alert above everything else.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.util.onShiftAndBackspacePressed
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.identity.client.common.statemachine.ClaimConnectorCode
import com.evrinor.identity.client.common.statemachine.HideAlertDialog
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.RegisterOrSyncFailure
import com.evrinor.identity.common.localization.IdentityStrings
import com.evrinor.memento.client.common.legal.PrivacyPolicy
import com.evrinor.memento.client.common.legal.Terms

import kotlinx.coroutines.launch

@Composable
internal fun CodeEntryScreenSmall(
    state: State<IdentityState>,
    isKeyboardShowing: Boolean
) {
    // remember keeps the holder returned on first composition, so edits made through uiState
    // survive recomposition; values returned by later calls are ignored.
    val uiStateMutable = registerUiStateExtractor()
    var uiState by remember { uiStateMutable }
    // Set by enterApp and cleared only by the LaunchedEffect below. While it is true, both the
    // code field and the button are disabled, which blocks repeated submissions of the same code.
    var waitForStateUpdate by remember { mutableStateOf(false) }
    val processAction = communicator()
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // If showTos and showPP are both true, the dialog further down shows the terms, because the
    // terms are checked first.
    var showTos by remember {
        mutableStateOf(false)
    }
    var showPP by remember {
        mutableStateOf(false)
    }

    // Runs whenever a new state value arrives. Whenever the state has no running operations, this
    // clears the wait flag, which re-enables the code field and the button.
    LaunchedEffect(state.value) {
        // If the new state still lists running operations, the flag stays true until a later state
        // value has none.
        if (state.value.operations.runningOperations().isEmpty()) {
            waitForStateUpdate = false
        }
    }
    Scaffold(
        topBar = {
            EvriNorLogo()
        }
    ) {
        // Box draws its children in order: the lock image at the back, then the content column,
        // then any dialog on top.
        Box(contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // Takes 75% of the available width and height. The parent column aligns it to the
                // end and top, so it sits in the upper trailing corner behind the text.
                Image(
                    painter = EvriNorDrawables.lockIcon.asPainter(),
                    contentDescription = EvriNorDrawables.lockIcon.description(),
                    modifier = Modifier.fillMaxSize(0.75f)

                )
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // The 40dp top gap is dropped while the keyboard is up, which leaves more room for
                // the field and button.
                if (isKeyboardShowing.not()) {
                    Spacer(Modifier.height(40.dp))
                }
                // Shared by the keyboard Done action and the button. The flag is raised before
                // sending, so the controls disable at once. Surrounding whitespace is trimmed, for
                // example " AB12 " is sent as "AB12".
                val enterApp: () -> Unit = {
                    waitForStateUpdate = true
                    processAction(
                        ClaimConnectorCode(
                            uiState.currentEmailCode.trim(),
                            DeviceType.bestGuessDeviceIdentifier
                        )
                    )
                }

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = IdentityStrings.passwordlessRegistrationCodeEntryScreen.codeEntry,
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = MaterialTheme.colors.primary,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Start,
                        style = TextStyle(lineHeight = 48.sp),
                    )
                    Spacer(Modifier.height(25.dp))

                    // The fixed prefix text is followed by the current email address in bold.
                    val annotated = buildAnnotatedString {
                        append(IdentityStrings.passwordlessRegistrationCodeEntryScreen.codeRequestTextPart1)
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(uiState.currentEmail)
                        }
                    }
                    Text(
                        text = annotated,
                        modifier = Modifier.padding(bottom = 40.dp),
                        fontSize = 18.sp,
                        textAlign = TextAlign.Start
                    )
                    Text(
                        text = IdentityStrings.passwordlessRegistrationCodeEntryScreen.fixEmail.trim(),
                        modifier = Modifier
                            .clickable {
                                // The local UI state is reset through clearState before
                                // BackPressed is sent, so leaving this screen does not go through
                                // the stored uiState values unchanged.
                                uiState = uiState.clearState()
                                processAction(BackPressed)
                            }
                            .padding(bottom = 8.dp),
                        color = EvriNorColors.Primary500.composeColor(),
                        fontSize = 18.sp
                    )
                }

                // The weighted spacer takes all leftover height, which pushes the field, legal
                // text and button to the bottom of the column.
                Spacer(Modifier.weight(1f))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The displayed value is uppercased even though onValueChange already stores
                    // it uppercased, so a stored code that came from elsewhere in lower case still
                    // shows in capitals.
                    TextField(
                        value = uiState.currentEmailCode.uppercase(),
                        onValueChange = {
                            // Strip line breaks from the entered text
                            val processed = if (it.contains("\n")) {
                                // Pasted text such as "ab\n12" becomes "ab12" here and is then
                                // stored as "AB12".
                                it.filter { it != '\n' }
                            } else {
                                it
                            }
                            uiState =
                                uiState.copy(currentEmailCode = processed.uppercase())
                        },
                        modifier = Modifier
                            .testTag("codeTextFieldTag")
                            .onShiftAndBackspacePressed {
                                // Shift plus Backspace removes the last character, for example
                                // "AB12" becomes "AB1". On an empty code dropLast(1) returns an
                                // empty string, so nothing fails.
                                val currentCode = uiState.currentEmailCode
                                uiState = uiState.copy(currentEmailCode = currentCode.dropLast(1))
                            }
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .align(Alignment.CenterHorizontally)
                            .bringIntoViewRequester(requester)
                            .onFocusEvent {
                                // bringIntoView suspends, so it runs in the remembered scope. Each
                                // time the field gains focus it scrolls into view, for example
                                // above the keyboard.
                                if (it.isFocused) {
                                    scope.launch {
                                        requester.bringIntoView()
                                    }
                                }

                            },
                        enabled = waitForStateUpdate.not(),
                        placeholder = {
                            Text(text = IdentityStrings.passwordlessRegistrationCodeEntryScreen.codePlaceholder)
                        },
                        trailingIcon = {
                            Icon(
                                painter = EvriNorDrawables.lightning.asPainter(),
                                contentDescription = EvriNorDrawables.lightning.description()
                            )
                        },
                        keyboardActions = KeyboardActions(onDone = {
                            enterApp()
                        }),
                        singleLine = true,
                        maxLines = 1,

                        colors = TextFieldDefaults.textFieldColors(
                            backgroundColor = MaterialTheme.colors.background,

                            focusedIndicatorColor = EvriNorColors.Shade700.composeColor()
                        )
                    )
                    // Passes one callback that raises showTos and one that raises showPP.
                    val tosPP = TosPPAnnotatedString()
                    TosPPClickableText(tosPP, { showTos = true }, { showPP = true })
                    Spacer(Modifier.height(40.dp))
                    // Uses the same enterApp and the same enabled flag as the field, so the
                    // keyboard path and the button path stay identical.
                    Button(
                        onClick = enterApp,
                        modifier = Modifier
                            .testTag("letMeInButtonTag")
                            .padding(bottom = 16.dp)
                            .fillMaxWidth()
                            .requiredHeight(48.dp),
                        enabled = waitForStateUpdate.not(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = EvriNorColors.Primary500.composeColor())
                    ) {
                        Text(
                            text = IdentityStrings.passwordlessRegistrationCodeEntryScreen.letMeInButton,
                            fontSize = 18.sp
                        )
                    }
                }
            }
            // Tapping the backdrop or closing the card clears both flags, which removes the dialog
            // whichever of the two was open.
            if (showTos || showPP) {
                val title: String
                val content: String
                if (showTos) {
                    title = Terms.title
                    content = Terms.content
                } else {
                    title = PrivacyPolicy.title
                    content = PrivacyPolicy.content
                }
                DialogBackground(onClick = {
                    showTos = false
                    showPP = false
                })
                TosPPCard(title, content, false, {
                    showTos = false
                    showPP = false
                })
            }
            // The alert is driven only by state.value; it disappears when a new state arrives with
            // errorAlert set to null.
            if (state.value.errorAlert != null) {
                val failure = state.value.errorAlert!!
                // For CODE_EXPIRED the local input is cleared and BackPressed is sent first,
                // returning the user to email entry. For every failure, HideAlertDialog is sent
                // last.
                val closeAlertAction = {
                    if (failure == RegisterOrSyncFailure.CODE_EXPIRED) {
                        uiState = uiState.clearState()
                        processAction(BackPressed)
                    }

                    processAction(HideAlertDialog())
                }
                // Tapping the backdrop runs the same closeAlertAction as the dialog receives, so
                // both ways of dismissing the alert behave alike.
                val dialog = createAlertRegardingTheFailure(false, failure, closeAlertAction)
                DialogBackground(onClick = {
                    closeAlertAction()
                })
                EvriNorAlertDialogComposable(dialog)
            }
        }
    }
}
