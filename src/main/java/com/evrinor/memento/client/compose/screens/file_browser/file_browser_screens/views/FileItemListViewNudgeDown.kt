/*
 * Scrolls the file list down by a fixed 10 pixels per call, suspending until done.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

private suspend fun nudgeDown(fileLazyColumnState: LazyListState) {
    fileLazyColumnState.scrollBy(10f)
}
