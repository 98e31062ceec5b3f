package com.evrinor.identity.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.compose.screens.registration.RegisterAddDeviceOrSyncScreenUiState

/**
 * Every member here does nothing, so no viewfinder is shown and no scanned code is ever delivered.
 */
class QrCodeScanner() {
    /**
     * Whether frames are searched for a code; with no camera on desktop nothing reads it.
     */
    var captureQrCode: Boolean = false

    /**
     * The callback is never stored or invoked.
     */
    fun provideCapturedQrCodeCallback(callback: (code: String) -> Unit) {
        ///no-op on desktop
    }

    @Composable
    fun QrCodeViewFinder(
        state: State<IdentityState>,
        maxWidth: Dp,
        isLargeScreen: Boolean,
        uiStateMutable: MutableState<RegisterAddDeviceOrSyncScreenUiState>,
        closeDialog: () -> Unit,
        openCameraFailed: () -> Unit
    ) {
        /* no-op */
    }


    suspend fun closeCamera() {
        //no-op
    }
}
