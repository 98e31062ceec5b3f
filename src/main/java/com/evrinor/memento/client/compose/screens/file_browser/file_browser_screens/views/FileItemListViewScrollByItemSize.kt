/*
 * Scrolls the file list by itemSize pixels, converted to Float; a negative size scrolls upward
 * instead.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollByItemSize(fileLazyColumnState: LazyListState, itemSize: Int) {
    fileLazyColumnState.scrollBy(itemSize.toFloat())
}
