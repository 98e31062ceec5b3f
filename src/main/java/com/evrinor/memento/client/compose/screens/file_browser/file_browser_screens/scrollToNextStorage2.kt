/*
 * Jumps the list to the item after index, never beyond numStorages.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNextStorage2(
    scrollState: LazyListState,
    index: Int,
    numStorages: Int
) {
    // For example, index 7 with numStorages 5 becomes 5.
    scrollState.scrollToItem((index + 1).coerceAtMost(numStorages))
}
