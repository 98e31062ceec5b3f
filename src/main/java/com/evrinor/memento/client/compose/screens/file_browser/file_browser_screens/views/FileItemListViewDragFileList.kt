package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset

private suspend fun dragFileList(fileItemListScrollReporter: (Float) -> Unit, dragAmount: Offset, fileLazyColumnState: LazyListState) {
    // Horizontal drag is reported to the caller, vertical drag scrolls the list
    fileItemListScrollReporter(-dragAmount.x)
    // Negated so dragging the finger down reveals earlier items, matching touch scrolling.
    fileLazyColumnState.scrollBy(-dragAmount.y)
}
