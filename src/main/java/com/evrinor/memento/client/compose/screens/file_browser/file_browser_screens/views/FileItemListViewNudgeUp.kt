/*
 * Scrolls the file list up by 10 pixels; the negative amount moves toward the start.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

private suspend fun nudgeUp(fileLazyColumnState: LazyListState) {
    fileLazyColumnState.scrollBy(-10f)
}
