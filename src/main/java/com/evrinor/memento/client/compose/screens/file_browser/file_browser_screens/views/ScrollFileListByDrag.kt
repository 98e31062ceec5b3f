/*
 * Sends a drag's x to the reporter and its y to the file list.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset

suspend fun scrollFileListByDrag(
    fileItemListScrollReporter: (xOffset: Float) -> Unit,
    dragAmount: Offset,
    fileLazyColumnState: LazyListState,
) {
    fileItemListScrollReporter(-dragAmount.x)
    // Negated so the content follows the finger: a 30-pixel drag down scrolls back by 30.
    fileLazyColumnState.scrollBy(-dragAmount.y)
}
