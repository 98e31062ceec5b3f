/*
 * Callable that stores each scroll request id in the given state, replacing the previous id
 * without comparing the two.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

class FileBrowserContentSmallLastScrollRequestIdSetter(
    private val lastScrollRequestIdDelegate: MutableState<ULong>
) : (ULong) -> Unit {
    override fun invoke(requestId: ULong) {
        lastScrollRequestIdDelegate.value = requestId
    }

}
