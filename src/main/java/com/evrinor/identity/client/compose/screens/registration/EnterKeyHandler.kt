/*
 * Turns Enter presses into one call of the given action; only key-down triggers it, so a single
 * press fires once.
 */
package com.evrinor.identity.client.compose.screens.registration

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class EnterKeyHandler(private val link: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.key != Key.Enter) {
            return false
        }

        // Enter key-up returns false, leaving the release unconsumed for other handlers.
        if (keyEvent.type == KeyEventType.KeyDown) {
            link()
            return true
        }
        return false
    }
}
