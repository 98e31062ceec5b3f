/*
 * Scrolls to index plus one, capped at targetIndex. For example, index 4 with targetIndex 4 stays
 * at 4.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState

class FileBrowserContentSmallScrollToNextItem(
    private val scrollState: LazyListState,
    private val index: Int,
    private val targetIndex: Int
) {
    suspend fun scrollToNext() {
        scrollState.scrollToItem((index + 1).coerceAtMost(targetIndex))
    }
}
