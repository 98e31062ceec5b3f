/*
 * Shifts the horizontal scroll position by the given pixels; positive moves toward the end,
 * negative toward the start.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

private suspend fun scrollHorizontally(horizontalScrollState: ScrollState, amountToScrollPx: Float) {
    horizontalScrollState.scrollBy(amountToScrollPx)
}
