/*
 * Splits one drag offset between two consumers: the caller's reporter gets the negated horizontal
 * part, and the grid scrolls by the negated vertical part.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.geometry.Offset

internal suspend fun reportAndScrollByDrag(
    fileItemListScrollReporter: (Float) -> Unit,
    dragAmount: Offset,
    fileLazyGridState: LazyGridState
) {
    fileItemListScrollReporter(-dragAmount.x)
    // Negating makes a downward drag scroll the grid backward, so the content follows the finger.
    fileLazyGridState.scrollBy(-dragAmount.y)
}
