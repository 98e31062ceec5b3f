/*
 * Lets composables get the file browser's shared mutable UI state by calling this object like a
 * function, which returns whatever FileBrowserLocalProviders' extractor supplies.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders

internal object FileBrowserUiStateLambda {
    @Composable
    operator fun invoke(): MutableState<FileBrowserLocalProviders.FileBrowserUiState> {
        val uiState = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
        return uiState
    }

}
