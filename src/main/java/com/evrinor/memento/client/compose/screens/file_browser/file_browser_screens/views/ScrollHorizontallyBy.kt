/*
 * Scrolls a horizontal scroll state by a pixel amount; the sign picks the direction.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollHorizontallyBy(horizontalScrollState: ScrollState, amountToScrollPx: Float) {
    horizontalScrollState.scrollBy(amountToScrollPx)
}
