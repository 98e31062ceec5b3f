/*
 * Starts a test client as a laptop, registers a user, waits for its memento user and links a
 * second device, then draws the device management sub-screen from the laptop's identity state.
 * Every action from the screen is recorded in sent before it is forwarded to the laptop, so the
 * test checks both what is drawn and which actions were sent in what order.
 */
package com.evrinor.memento.client.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.GetUsersDevices
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.identity.client.common.statemachine.RenameDevice
import com.evrinor.memento.client.common.MementoTestClient
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen
import com.evrinor.memento.client.compose.screens.settings.subscreens.ManageDevicesSubScreenSmall
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The device management sub-screen drawn from the identity state of a user's laptop with a linked
 * phone, its actions going to the laptop's state machine.
 */
@OptIn(ExperimentalTestApi::class)
class ManageDevicesScreenTest {
    /**
     * The communicator appends to this list from the composition while the test body reads it.
     */
    private val sent = CopyOnWriteArrayList<Action>()

    @Test
    fun theDevicesAreListedAndThePhoneIsRenamedAndRemovedThroughTheDialogs() {
        val laptop = runBlocking { MementoTestClient.start("devicesscreen").apply { register("dan@example.com"); memento { it.mementoUser != null }; link("devicesphone") } }
        // All steps and checks live in show, which runs inside the compose test.
        runComposeUiTest { show(laptop) }
    }

    private fun ComposeUiTest.show(laptop: MementoTestClient) {
        // The settings state opens directly on the MANAGE_DEVICES sub-screen.
        val settings = mutableStateOf(MementoSettingsScreenState(SubSettingsScreen.MANAGE_DEVICES))
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            val appState = remember { laptop.portal.stateFlow() }.collectAsState(laptop.portal.currentState())
            CompositionLocalProvider(StateMachineCommunicatorLocal provides StateMachineCommunicator { sent += it; runBlocking { laptop.send(it) } }) {
                ManageDevicesSubScreenSmall(mutableStateOf(IdentitySubMachine.getIdentityState(appState.value)), settings)
            }
        }
        // A text containing "Phone" shows that the device list has arrived from the machine.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Phone", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Laptop", substring = true).assertExists()
        // Waits on the machine itself for both devices, then keeps the phone's deviceId for the
        // expected actions at the end.
        val phone = runBlocking { laptop.identity { it.userDevices?.size == 2 } }.userDevices!!.single { it.name == "Phone" }
        // Each device has a rename icon; the phone, not being this device, also a remove icon after it.
        val phoneFirst = runBlocking { laptop.identity { true } }.userDevices!!.first().name == "Phone"
        val icons = onAllNodesWithContentDescription("Icon representing running and completed operations")
        // Icon order follows device order. If the phone comes first, index 0 is its rename and 1
        // its remove; otherwise 0 is the laptop's rename, 1 the phone's rename and 2 the phone's
        // remove.
        icons[if (phoneFirst) 0 else 1].performClick()
        onNodeWithText("Rename Phone").assertExists()
        // Clears the old name so that only "Tablet" ends up in the field.
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("Tablet")
        onNodeWithText("Rename").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Tablet", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        icons[if (phoneFirst) 1 else 2].performClick()
        onNodeWithText("Are you sure?").assertExists()
        onNodeWithText("OK").performClick()
        // Waits for the identity state to drop to one device before checking that the drawn list
        // follows.
        runBlocking { laptop.identity { it.userDevices?.size == 1 } }
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Tablet", substring = true)).fetchSemanticsNodes().isEmpty() }
        // GetUsersDevices must be the first recorded action.
        assertEquals(GetUsersDevices, sent.first())
        // Any further GetUsersDevices are filtered out, leaving exactly a rename and then a remove
        // of the phone.
        assertEquals(listOf<Action>(RenameDevice(phone.deviceId, "Tablet"), RemoveDevice(phone.deviceId)), sent.filter { it !is GetUsersDevices })
    }
}
