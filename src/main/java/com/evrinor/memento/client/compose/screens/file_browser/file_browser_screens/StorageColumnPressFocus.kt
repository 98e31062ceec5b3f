/*
 * Handles a press on a storage column by recording that column as focused in the shared UI state,
 * then requesting input focus from the column's focus requester, which must be registered in the
 * map.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class StorageColumnPressFocus(
    private val columnIndex: Int,
    private val fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
) {

    suspend operator fun invoke(pressGestureScope: PressGestureScope, offset: Offset) {
        val oldColumnIndex = fileBrowserUiState.value.focusedStorageViewIndex
        // The selection survives only while focus stays on the same column
        val selectedFileSet = if (oldColumnIndex != columnIndex) {
            null
        } else {
            fileBrowserUiState.value.filesAndFoldersSelected
        }
        // Example: pressing column 2 while column 1 is focused clears the selection, and pressing
        // column 2 again keeps it.
        fileBrowserUiState.value = fileBrowserUiState.value.copy(
            focusedStorageViewIndex = columnIndex,
            filesAndFoldersSelected = selectedFileSet,
        )
        val focusRequester = fileBrowserUiState.value.storageFocusRequesterMap[columnIndex]!!
        focusRequester.requestFocus()
    }


}
