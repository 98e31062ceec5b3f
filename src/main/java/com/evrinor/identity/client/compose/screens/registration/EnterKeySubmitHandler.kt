/*
 * Calls register on an Enter key-down and reports whether the key event was consumed.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class EnterKeySubmitHandler(private val register: () -> Unit): (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Checking KeyDown stops the release of the same press from calling register again.
        if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
            register()
            return true
        } else {
            return false
        }
    }
}
