/*
 * Jumps without animation so the item at the given index sits at the top.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToUpItem(
    fileLazyGridState: LazyGridState,
    upItemIndex: Int
) {
    fileLazyGridState.scrollToItem(upItemIndex)
}
