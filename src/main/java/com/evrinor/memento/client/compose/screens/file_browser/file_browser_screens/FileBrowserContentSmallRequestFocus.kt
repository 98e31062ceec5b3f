/*
 * After a 100 ms suspension, asks the focused storage view to take focus.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class FileBrowserContentSmallRequestFocus(
    private val fileBrowserUiStateDelegate: MutableState<FileBrowserLocalProviders.FileBrowserUiState>
) {
    suspend fun requestFocusAfterDelay() {
        delay(100)
        // The state is read after the delay, so the latest index is used. If that index has no
        // mapped requester, nothing happens.
        fileBrowserUiStateDelegate.value.storageFocusRequesterMap[fileBrowserUiStateDelegate.value.focusedStorageViewIndex]?.requestFocus()
    }

}
