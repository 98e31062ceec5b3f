/*
 * Shows the adding side of the add-device flow: once composed, it asks the state machine to start
 * adding a device through an exchange point, then draws a small or large layout from the current
 * state.
 */
package com.evrinor.identity.client.compose.screens.add_device

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.smallOrLarge
import com.evrinor.identity.client.common.statemachine.AdderSideStartAddingDeviceUsingExchangePoint
import com.evrinor.identity.client.common.statemachine.IdentityState

@Composable
fun AdderAddDeviceScreen(
    state: State<IdentityState>
) {
    val processAction = communicator()
    // The constant key makes the start action fire once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(true) {
        println("Asking state machine to start add device process")
        processAction(AdderSideStartAddingDeviceUsingExchangePoint)
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Both layouts read addingDeviceState on each recomposition, and they get a null code and
        // failure while that state is absent.
        smallOrLarge(
            small = {
                AdderAddDeviceScreenSmall(
                    state.value.addingDeviceState?.exchangePointCode,
                    state.value.addingDeviceState?.failure
                )
            },
            large = {
                AdderAddDeviceScreenLarge(
                    state.value.addingDeviceState?.exchangePointCode,
                    state.value.addingDeviceState?.failure
                )
            },
        )
    }

}
