/*
 * Scrolls the file list by a pixel amount; positive values move forward, negative ones back.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollFileListBy(fileLazyColumnState: LazyListState, itemSize: Int) {
    fileLazyColumnState.scrollBy(itemSize.toFloat())
}
