/*
 * Sends GetUsersDevices through processAction immediately and then every 30 seconds, until the
 * calling coroutine is cancelled.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.GetUsersDevices
import kotlinx.coroutines.delay

suspend fun refreshDevicesLoop(
    processAction: (Action) -> Unit,
) {
    while (true) {
        println("Refreshing devices")
        processAction(GetUsersDevices)
        delay(30_000)
    }
}
