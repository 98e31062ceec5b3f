/*
 * Scrolls the grid forward by one item's height in pixels, suspending until the scroll is applied,
 * and stopping at the list's end.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.unit.IntSize

internal suspend fun scrollByItemHeight(
    fileLazyGridState: LazyGridState,
    itemSize: IntSize
) {
    fileLazyGridState.scrollBy(itemSize.height.toFloat())
}
