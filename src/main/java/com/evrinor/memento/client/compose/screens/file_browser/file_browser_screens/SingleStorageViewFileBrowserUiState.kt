/*
 * Composable accessor that returns the mutable file browser UI state from the local providers'
 * extractor, unchanged, so callers can read and update it.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

object SingleStorageViewFileBrowserUiState {

    @Composable
    operator fun invoke(): MutableState<FileBrowserLocalProviders.FileBrowserUiState> {
        val state = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
        return state
    }

}
