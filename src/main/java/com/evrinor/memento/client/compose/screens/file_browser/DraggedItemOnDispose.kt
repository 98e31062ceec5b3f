/*
 * Clears the isDragging flag in a shared DragState when the DisposableEffect that returned this
 * result leaves composition.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders

/**
 * Effect result that ends the drag when its effect leaves composition.
 */
class DraggedItemOnDispose(
    private val fileBrowserUiStateDelegate: MutableState<FileBrowserLocalProviders.DragState>
): DisposableEffectResult {
    override fun dispose() {
        // Copying keeps every other DragState field, and assigning a new value to the MutableState
        // notifies its readers.
        fileBrowserUiStateDelegate.value = fileBrowserUiStateDelegate.value.copy(
            isDragging = false
        )
    }
}
