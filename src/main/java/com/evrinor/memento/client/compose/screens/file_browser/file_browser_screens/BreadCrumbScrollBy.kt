/*
 * Wraps a scroll state and a delta so that each call scrolls it once by that amount.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

class BreadCrumbScrollBy(
    private val breadCrumbScrollState: ScrollState,
    private val delta: Float
) {

    suspend operator fun invoke() {
        // The sign is flipped, so a positive delta scrolls back toward the start.
        breadCrumbScrollState.scrollBy(-delta)
    }

}
