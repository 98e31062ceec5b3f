/*
 * Scrolls the grid back by a fixed ten pixels; at the top, nothing further moves.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollByMinusTen(
    fileLazyGridState: LazyGridState
) {
    fileLazyGridState.scrollBy(-10f)
}
