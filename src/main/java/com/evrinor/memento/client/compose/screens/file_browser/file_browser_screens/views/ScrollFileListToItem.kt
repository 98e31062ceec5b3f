/*
 * Jumps the file list straight to the item at the given index, without animation.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollFileListToItem(fileLazyColumnState: LazyListState, upItemIndex: Int) {
    fileLazyColumnState.scrollToItem(upItemIndex)
}
