/*
 * Reads the scanner held in the state at call time and closes its camera.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.runtime.MutableState
import com.evrinor.identity.client.compose.QrCodeScanner

suspend fun closeLinkScanner(scannerDelegate: MutableState<QrCodeScanner>) {
    val linkScanner = scannerDelegate.value
    linkScanner.closeCamera()
}
