/*
 * Scrolls opposite to the given delta, so delta 10f moves the scroll position back 10 pixels.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun ScrollState.scrollItemDetailsPath(delta: Float) {
    scrollBy(-delta)
}
