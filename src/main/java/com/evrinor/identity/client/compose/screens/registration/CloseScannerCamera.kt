/*
 * Closes the camera of whichever scanner the shared state holds at the moment of the call.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.runtime.MutableState
import com.evrinor.identity.client.compose.QrCodeScanner

suspend fun closeScannerCamera(scannerState: MutableState<QrCodeScanner>) {
    scannerState.value.closeCamera()
}
