/*
 * Gives the multi-select bar the shared FileBrowserUiState through the common extractor, which is
 * callable only inside composition.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders

internal object MultiSelectBarFileBrowserUiState {
    @Composable
    operator fun invoke(): MutableState<FileBrowserLocalProviders.FileBrowserUiState> =
        FileBrowserLocalProviders.fileBrowserUiStateExtractor()
}
