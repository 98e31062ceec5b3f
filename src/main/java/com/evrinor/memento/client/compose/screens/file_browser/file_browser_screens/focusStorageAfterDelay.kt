/*
 * Suspends briefly, then asks the focused storage's FocusRequester to take focus.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusStorageAfterDelay(fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>) {
    // Wait briefly before requesting focus on the focused storage
    delay(100)
    // If the map holds no requester for focusedStorageViewIndex, the safe call skips requestFocus.
    fileBrowserUiState.value.storageFocusRequesterMap[fileBrowserUiState.value.focusedStorageViewIndex]?.requestFocus()
}
