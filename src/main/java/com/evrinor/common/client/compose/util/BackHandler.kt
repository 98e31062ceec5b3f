package com.evrinor.common.client.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi

/**
 * Calls [onBack] on a back request (on the desktop the Escape key) while [enabled]; the innermost
 * enabled handler takes it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
}
