package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable

/**
 * On desktop these two do nothing, and the window is left unchanged.
 */
@Composable
fun showAsSplashWindow() {

}

@Composable
fun maximize() {
}


val platformName: String = "Desktop"
