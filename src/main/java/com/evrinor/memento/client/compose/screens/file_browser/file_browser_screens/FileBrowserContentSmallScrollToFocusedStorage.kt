/*
 * Scrolls the list to the item just after the focused storage view index, capped at targetIndex.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

class FileBrowserContentSmallScrollToFocusedStorage(
    private val scrollState: LazyListState,
    private val targetIndex: Int,
    private val fileBrowserUiStateDelegate: MutableState<FileBrowserLocalProviders.FileBrowserUiState>
) {
    suspend fun scrollToFocused() {
        // For example, focused index 3 with targetIndex 10 goes to item 4, and focused index 10
        // stays at 10.
        scrollState.scrollToItem(
            (fileBrowserUiStateDelegate.value.focusedStorageViewIndex + 1).coerceAtMost(targetIndex)
        )
    }
}
