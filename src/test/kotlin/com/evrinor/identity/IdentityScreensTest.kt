/*
 * Renders the registration, code entry, link and add-device screens against a live
 * IdentityTestClient and clicks through them with the Compose UI test API. Each test then checks
 * the resulting client state and the exact list of actions the screens emitted. show records every
 * action in sent and forwards it to the client, and waitFor polls the semantics tree until a
 * matcher is present or absent. runBlocking bridges from the UI test body to the client's suspend
 * functions.
 */
package com.evrinor.identity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.AdderSideAbortAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.AdderSideStartAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.ClaimConnectorCode
import com.evrinor.identity.client.common.statemachine.HideAlertDialog
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.common.statemachine.NewDeviceSideStartExchangeByAddingDeviceCredentials
import com.evrinor.identity.client.common.statemachine.RequestConnectorCode
import com.evrinor.identity.client.compose.screens.add_device.AdderAddDeviceScreen
import com.evrinor.identity.client.compose.screens.registration.CodeEntryScreen
import com.evrinor.identity.client.compose.screens.registration.LinkScreen
import com.evrinor.identity.client.compose.screens.registration.RegisterScreen
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The identity screens drawn with a client's identity state, their actions going to its state
 * machine and the stand-in server behind it.
 */
@OptIn(ExperimentalTestApi::class)
class IdentityScreensTest {
    /**
     * CopyOnWriteArrayList lets the communicator append while the test body later iterates the
     * list for its equality checks.
     */
    private val sent = CopyOnWriteArrayList<Action>()

    /**
     * Draws the screen as the navigation does: the client's state collected at the top, the screen
     * given its identity state; the communicator records each action and sends it to the client.
     */
    private fun ComposeUiTest.show(client: IdentityTestClient, screen: @Composable (State<IdentityState>) -> Unit) = setContent {
        EvriNorTextStyles.evrinorFont = barlowFontFamily()
        // remember keeps one flow across recompositions; currentState() supplies the first value,
        // so the first frame already reflects the client.
        val appState = remember { client.portal.stateFlow() }.collectAsState(client.portal.currentState())
        // runBlocking makes each click callback wait until client.send has returned.
        CompositionLocalProvider(StateMachineCommunicatorLocal provides StateMachineCommunicator { sent += it; runBlocking { client.send(it) } }) {
            // A new State is built on every recomposition from the current SuperState, so the
            // screen receives each identity state through a fresh holder rather than a mutated
            // one.
            screen(mutableStateOf(IdentitySubMachine.getIdentityState(appState.value)))
        }
    }

    /**
     * Polls for up to 30 seconds until matching nodes exist (exists = true) or are gone (exists =
     * false); waitUntil fails the test on timeout.
     */
    private fun ComposeUiTest.waitFor(matcher: SemanticsMatcher, exists: Boolean = true) =
        waitUntil(timeoutMillis = 30_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == exists }

    @Test
    fun theRegisterScreenAsksForACodeForTheTypedEmailAndShowsTheErrorForAMalformedOne() = runComposeUiTest {
        val client = runBlocking { IdentityTestClient.start("registerscreen") }
        show(client) { RegisterScreen(it, "mementō") }
        // The malformed address is still sent as RequestConnectorCode, as the final sent list
        // shows; the rejection comes back as an alert containing Email error.
        onNodeWithTag("emailTextFieldTag").performTextInput("ada.example.com")
        onNodeWithTag("signupButtonTag").performClick()
        waitFor(hasText("Email error"))
        // OK sends HideAlertDialog, the second expected action, and the alert must vanish before
        // the field is cleared and retyped.
        onNodeWithText("OK").performClick()
        waitFor(hasText("Email error"), exists = false)

        onNodeWithTag("emailTextFieldTag").performTextClearance()
        onNodeWithTag("emailTextFieldTag").performTextInput("ada@example.com")
        onNodeWithTag("signupButtonTag").performClick()
        // Waiting for potentialUserId means the valid request has been handled before sent is
        // compared.
        runBlocking { client.await { it.potentialUserId != null } }
        // The comparison is exact and ordered, so any additional or reordered action fails the
        // test.
        assertEquals(listOf<Action>(RequestConnectorCode("ada.example.com"), HideAlertDialog(), RequestConnectorCode("ada@example.com")), sent)
    }

    @Test
    fun theCodeEntryScreenClaimsTheTypedCodeAndRegistersTheDevice() = runComposeUiTest {
        // The code is requested before the screen is shown, so the mail exists and the state
        // already holds a potential user.
        val client = runBlocking { IdentityTestClient.start("codescreen").apply { send(RequestConnectorCode("cleo@example.com")); await { it.potentialUserId != null } } }
        val code = IdentityTestClient.mailedCode("cleo@example.com")
        show(client) { CodeEntryScreen(it, "mementō") }
        onNodeWithTag("codeTextFieldTag").performTextInput(code)
        onNodeWithTag("letMeInButtonTag").performClick()
        runBlocking { client.await { it.deviceRegistered } }
        // The device name sent is DeviceType.bestGuessDeviceIdentifier, not a typed value.
        assertEquals(listOf<Action>(ClaimConnectorCode(code, DeviceType.bestGuessDeviceIdentifier)), sent)
    }

    @Test
    fun theLinkScreenStartsTheExchangeWithTheTypedCodeAndLinksTheDevice() = runComposeUiTest {
        // Two installations with separate storage: laptop is registered and acts as the adder,
        // while phone has no device and runs the link screen.
        val (laptop, phone) = runBlocking { IdentityTestClient.start("linkadder").apply { register("finn@example.com") } to IdentityTestClient.start("linkscreen") }
        val code = runBlocking {
            laptop.send(AdderSideStartAddingDeviceUsingExchangePoint)
            // The await predicate checked exchangePointCode through addingDeviceState, so both !!
            // hold here.
            laptop.await { it.addingDeviceState?.exchangePointCode != null }.addingDeviceState!!.exchangePointCode!!
        }
        show(phone) { LinkScreen(it, "mementō") }
        onNodeWithTag("codeTextFieldTag").performTextInput(code)
        onNodeWithTag("linkButtonTag").performClick()
        val linked = runBlocking { phone.await { it.deviceRegistered }.currentDevice!! }
        // Linking succeeded if the phone's new device belongs to the laptop's user.
        assertEquals(laptop.keys.provideCurrentDevice()!!.userId, linked.userId)
        assertEquals(listOf<Action>(NewDeviceSideStartExchangeByAddingDeviceCredentials(code, DeviceType.bestGuessDeviceIdentifier)), sent)
    }

    @Test
    fun theAdderScreenShowsTheCodeAndItsQrImageAndItsExitAbortsTheExchange() = runComposeUiTest {
        val laptop = runBlocking { IdentityTestClient.start("adderscreen").apply { register("gus@example.com") } }
        // Nothing is sent before this line, yet AdderSideStartAddingDeviceUsingExchangePoint heads
        // the sent list, so drawing this screen is what starts the exchange.
        show(laptop) { AdderAddDeviceScreen(it) }
        val code = runBlocking { laptop.await { it.addingDeviceState?.exchangePointCode != null }.addingDeviceState!!.exchangePointCode!! }
        // The test takes a node whose content description is a single empty string as the sign
        // that the code's image has been drawn.
        waitFor(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("")))
        // performScrollTo brings the button into view before the click, in case it lies outside
        // the visible area.
        onNodeWithText("Gimme that code, please!").performScrollTo().performClick()
        onNodeWithText(code).assertExists()

        // Exit sends the abort and then BackPressed, and the adder's exchange state must clear
        // afterwards.
        onNodeWithContentDescription("Exit current window").performClick()
        runBlocking { laptop.await { it.addingDeviceState == null } }
        assertEquals(listOf<Action>(AdderSideStartAddingDeviceUsingExchangePoint, AdderSideAbortAddingDeviceUsingExchangePoint, BackPressed), sent)
    }
}
