/*
 * Scrolls the grid forward by a fixed ten pixels; at the end, nothing further moves.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollByPlusTen(
    fileLazyGridState: LazyGridState
) {
    fileLazyGridState.scrollBy(10f)
}
