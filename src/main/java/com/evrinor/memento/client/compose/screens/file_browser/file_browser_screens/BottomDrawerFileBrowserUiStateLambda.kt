/*
 * Returns the shared FileBrowserUiState holder from
 * FileBrowserLocalProviders.fileBrowserUiStateExtractor, so callers can read it and write to it.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun bottomDrawerFileBrowserUiStateLambda(): MutableState<FileBrowserLocalProviders.FileBrowserUiState> {
    return FileBrowserLocalProviders.fileBrowserUiStateExtractor()
}
