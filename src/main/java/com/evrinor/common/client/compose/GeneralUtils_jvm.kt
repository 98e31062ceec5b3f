package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable

/**
 * On desktop these two actuals do nothing, and the window is left unchanged.
 */
@Composable
actual fun showAsSplashWindow() {

}

@Composable
actual fun maximize() {
}


actual val platformName: String = "Desktop"
