/*
 * Snaps the file list, without animation, so the item at upItemIndex is shown first at the top.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToUpItem(fileLazyColumnState: LazyListState, upItemIndex: Int) {
    fileLazyColumnState.scrollToItem(upItemIndex)
}
