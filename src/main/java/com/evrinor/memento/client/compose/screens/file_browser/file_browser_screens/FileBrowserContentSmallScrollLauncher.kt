/*
 * Callable that launches a new coroutine in the given scope for each delta and calls scrollBy with
 * the delta unchanged. It returns before the scroll finishes.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FileBrowserContentSmallScrollLauncher(
    private val coroutineScope: CoroutineScope,
    private val scrollState: LazyListState,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        coroutineScope.launch {
            scrollState.scrollBy(delta)
        }
    }
}
