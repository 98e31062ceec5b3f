/*
 * Jumps the list to the item after index, capped at numStorages.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState
import kotlin.ranges.coerceAtMost

internal suspend fun scrollToNextStorage(
    scrollState: LazyListState,
    index: Int,
    numStorages: Int
) {
    // For example, index 2 with numStorages 3 gives 3, and index 3 also gives 3.
    scrollState.scrollToItem((index + 1).coerceAtMost(numStorages))
}
