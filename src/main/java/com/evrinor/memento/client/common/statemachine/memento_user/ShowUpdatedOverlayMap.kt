package com.evrinor.memento.client.common.statemachine.memento_user

import androidx.compose.runtime.Composable

/**
 * The overlays to show from now on, after the overlay named overlayName was taken away.
 */
data class ShowUpdatedOverlayMap(
    val overlayMap: Map<String, @Composable (() -> Unit)>,
    val overlayName: String
) : MementoUserAction()
