/*
 * Nudges the lazy file list by a fixed step toward later items.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the file list by 10 pixels
 */
suspend fun scrollFileListBy10(
    fileLazyColumnState: LazyListState,
) {
    // scrollBy suspends, so this must be called from a coroutine.
    fileLazyColumnState.scrollBy(10f)
}
