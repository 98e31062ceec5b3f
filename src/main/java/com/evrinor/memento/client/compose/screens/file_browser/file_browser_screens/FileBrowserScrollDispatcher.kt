/*
 * Wraps a LazyListState as a (Float) -> Unit callback that scrolls the list by each delta it
 * receives.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FileBrowserScrollDispatcher(
    val coroutineScope: CoroutineScope,
    val scrollState: LazyListState
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        // Each call launches its own coroutine, so invoke returns before the scroll has happened.
        coroutineScope.launch {
            scrollState.scrollBy(delta)
        }
    }

}
