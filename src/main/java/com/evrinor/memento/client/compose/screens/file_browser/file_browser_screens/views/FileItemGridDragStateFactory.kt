/*
 * Gives composables the file browser's drag state by calling FileBrowserLocalProviders through
 * this object's invoke, so callers write FileItemGridDragStateFactory() and get a MutableState.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders

internal object FileItemGridDragStateFactory {
    @Composable
    operator fun invoke(): MutableState<FileBrowserLocalProviders.DragState> {
        return FileBrowserLocalProviders.fileBrowserDragStateExtractor()
    }
}
