/*
 * Declares composition locals for view configuration, state-machine messaging and external file
 * handling, each with a default used when no provider is present.
 */
package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp
import com.evrinor.common.statemachine.Action

/**
 * Fallback used when no value is provided: a zero-sized, small window.
 */
val ViewConfigurationLocal = compositionLocalOf<GlobalViewConfiguration> {
    GlobalViewConfiguration(
        windowHeight = 0.dp,
        windowWidth = 0.dp,
        largeScreen = false
    )
}

val StateMachineCommunicatorLocal = compositionLocalOf<StateMachineCommunicator> {
    StateMachineCommunicator()
}

val ExternalFileHandlerLocal = compositionLocalOf<ExternalFileHandlerComposition> {
    ExternalFileHandlerComposition()
}


/**
 * Returns the action handler of the nearest provided communicator, or of the default instance when
 * none is provided.
 */
@Composable
fun communicator(): (Action) -> Unit {
    return StateMachineCommunicatorLocal.current.stateMachineCommunicator
}
