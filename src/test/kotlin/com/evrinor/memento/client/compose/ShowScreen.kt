package com.evrinor.memento.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.storage.StorageTestDevice
import kotlinx.coroutines.runBlocking

/**
 * Draws a screen as the navigation does: the device's whole state collected at the top and handed
 * to the screen; the communicator records each action in sent and sends those that sendOn lets
 * pass to the device.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showScreen(
    device: StorageTestDevice,
    sent: MutableList<Action>,
    sendOn: (Action) -> Boolean = { true },
    screen: @Composable (State<SuperState>) -> Unit,
) = setContent {
    EvriNorTextStyles.evrinorFont = barlowFontFamily()
    val appState = remember { device.portal.stateFlow() }.collectAsState(device.portal.currentState())
    CompositionLocalProvider(StateMachineCommunicatorLocal provides StateMachineCommunicator {
        sent += it
        if (sendOn(it)) runBlocking { device.send(it) }
    }) {
        screen(appState)
    }
}
