/*
 * Hands the folder browser in the move-or-copy dialog the file browser's UI state by calling
 * FileBrowserLocalProviders' extractor, returning a mutable holder rather than a plain value.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders

internal object MoveOrCopyActionDialogFolderFileBrowserUiState {
    /**
     * It must run inside composition, because the extractor it calls is composable.
     */
    @Composable
    operator fun invoke(): MutableState<FileBrowserLocalProviders.FileBrowserUiState> =
        FileBrowserLocalProviders.fileBrowserUiStateExtractor()
}
