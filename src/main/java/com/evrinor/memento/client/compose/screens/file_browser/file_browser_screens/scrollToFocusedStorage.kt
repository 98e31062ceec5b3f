/*
 * Jumps the list without animation so the item at focusedStorageViewIndex sits at the top of the
 * viewport.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToFocusedStorage(
    scrollState: LazyListState,
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>
) {
    scrollState.scrollToItem(fileBrowserUiState.value.focusedStorageViewIndex)
}
