/*
 * Nudges the file list back by a fixed ten pixels for each call.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollFileListUp(fileLazyColumnState: LazyListState) {
    fileLazyColumnState.scrollBy(-10f)
}
