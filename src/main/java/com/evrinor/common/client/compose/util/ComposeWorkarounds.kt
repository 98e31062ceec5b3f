/*
 * Scrolls a field into view once it gains focus, waiting first so the on-screen keyboard can
 * resize the layout before the scroll request is made.
 */
package com.evrinor.common.client.compose.util

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ComposeWorkarounds {
    @OptIn(ExperimentalFoundationApi::class)
    inline fun Modifier.imeOverlapViewFix(bringIntoViewRequester: BringIntoViewRequester, scope: CoroutineScope): Modifier {
        return this.bringIntoViewRequester(bringIntoViewRequester).onFocusEvent {
            // Only focused states trigger the scroll; losing focus does nothing.
            if (it.isFocused) {
                // Launched in the caller's scope because bringIntoView suspends and the focus
                // callback itself cannot.
                scope.launch {
                    /**
                     * Small delay to let keyboard pull the content out of the way
                     */
                    delay(300)
                    bringIntoViewRequester.bringIntoView()
                }
            }
        }
    }
}
