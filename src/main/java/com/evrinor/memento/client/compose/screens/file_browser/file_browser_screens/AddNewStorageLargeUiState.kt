/*
 * Composable accessor that returns the file browser's shared mutable UI state from
 * FileBrowserLocalProviders.fileBrowserUiStateExtractor.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun addNewStorageLargeUiState(): MutableState<FileBrowserLocalProviders.FileBrowserUiState> {
    return FileBrowserLocalProviders.fileBrowserUiStateExtractor()
}
