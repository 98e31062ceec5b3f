/*
 * Scrolls the list by the stored delta with its sign flipped, so a positive delta moves toward the
 * start.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

class FileBrowserContentSmallScrollByDelta(
    val scrollState: LazyListState,
    val delta: Float,
) {
    suspend fun scroll() {
        scrollState.scrollBy(-delta)
    }
}
