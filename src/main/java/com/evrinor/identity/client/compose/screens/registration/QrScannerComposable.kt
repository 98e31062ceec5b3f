/*
 * Shows the QR code viewfinder centered in a full-screen box. It hands the viewfinder one callback
 * that clears showQrScanner in the shared UI state.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.compose.QrCodeScanner

/**
 * The scanner's viewfinder over the whole screen; closing it, or a camera that fails to open,
 * hides the scanner again.
 */
@Composable
fun QrScannerComposable(
    state: State<IdentityState>,
    uiStateMutable: MutableState<RegisterAddDeviceOrSyncScreenUiState>,
    qrCodeScanner: QrCodeScanner,
    isLargeScreen: Boolean
) {
    // This copies the UI state with showQrScanner false instead of mutating it, so the state
    // holder sees a new value and recomposes.
    val hideScanner = { uiStateMutable.value = uiStateMutable.value.copy(showQrScanner = false) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The same hideScanner fills both callback slots, so either path leaves the UI state the
        // same.
        qrCodeScanner.QrCodeViewFinder(state, maxWidth, isLargeScreen, uiStateMutable, hideScanner, hideScanner)
    }
}
