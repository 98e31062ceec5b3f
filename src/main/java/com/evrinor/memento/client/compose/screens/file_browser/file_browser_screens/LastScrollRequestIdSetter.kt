/*
 * Callback form of a MutableState write: it stores each scroll request id it is given.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

internal class LastScrollRequestIdSetter(val lastScrollRequestIdDelegate: MutableState<ULong>) :
        (ULong) -> Unit {
    override fun invoke(id: ULong) {
        lastScrollRequestIdDelegate.value = id
    }
}
