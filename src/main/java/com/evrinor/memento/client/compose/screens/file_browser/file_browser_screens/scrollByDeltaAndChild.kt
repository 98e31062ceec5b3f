/*
 * Scrolls a LazyListState against a delta, then by the child's pending scroll amount.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollByDeltaAndChild(
    scrollState: LazyListState,
    delta: Float,
    scrollFromChild: MutableState<Float>
) {
    // The two scrolls run in sequence, so delta 30 and a child value of 10 give -30 then +10, a
    // net of -20.
    scrollState.scrollBy(-delta)
    scrollState.scrollBy(scrollFromChild.value)
}
