package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.GetUsersDevicesLimit
import com.evrinor.memento.client.common.statemachine.memento_user.RetrieveMementoUser
import com.evrinor.memento.client.common.statemachine.memento_user.ShowDeviceRemover
import com.evrinor.memento.client.common.statemachine.memento_user.ShowStorageRemover
import com.evrinor.memento.client.common.statemachine.navigation.ReleaseNavigationLock
import kotlinx.coroutines.delay

// Re-requests the user and the device limit every 10 seconds until the coroutine is cancelled
internal suspend fun refreshMementoUser(processAction: (Action) -> Unit) {
    while (true) {
        println("Refreshing memento user")
        processAction(RetrieveMementoUser)
        processAction(GetUsersDevicesLimit)
        // delay is the only suspension point, so cancellation takes effect here. The first request
        // goes out immediately, not after 10 seconds.
        delay(10_000)
    }
}

internal fun showStorageRemoverAndRelease(processAction: (Action) -> Unit) {
    // The remover is requested before the navigation lock is released.
    processAction(ShowStorageRemover)
    processAction(ReleaseNavigationLock)
}

internal fun showDeviceRemoverAndRelease(processAction: (Action) -> Unit) {
    processAction(ShowDeviceRemover)
    processAction(ReleaseNavigationLock)
}
