package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp
import com.evrinor.common.statemachine.Action

/**
 * Fallback used when no value is provided: zero panel widths and no arrow.
 */
val ViewConfigurationLocal = compositionLocalOf<GlobalViewConfiguration> {
    GlobalViewConfiguration(
        panelMaxWidthMobile = 0.dp,
        panelMaxWidthDesktop = 0.dp,
        arrowVisible = false,
        arrowUrl = null
    )
}

val StateMachineCommunicatorLocal = compositionLocalOf<StateMachineCommunicator> {
    StateMachineCommunicator()
}

val ExternalFileHandlerLocal = compositionLocalOf<ExternalFileHandlerComposition> {
    ExternalFileHandlerComposition()
}


/**
 * Returns the callback of the nearest provided communicator, or the default instance's when none
 * is provided.
 */
@Composable
fun communicator(): (Action) -> Unit {
    return StateMachineCommunicatorLocal.current.stateMachineCommunicator
}
