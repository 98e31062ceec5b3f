/*
 * Snaps the file list, without animation, so the item at index becomes the first visible item.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToIndex(fileLazyColumnState: LazyListState, index: Int) {
    fileLazyColumnState.scrollToItem(index)
}
