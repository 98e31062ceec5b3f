/*
 * Provides Compose modifiers for the file browser. One hides content while keeping its measured
 * size, one appends typed characters to a fuzzy-search string held in a MutableState, and one
 * routes navigation keys to optional callbacks. Both key handlers run in the preview pass, so they
 * see events before child composables do. The search handler never consumes an event, while the
 * shortcut handler consumes a key only when the matching callback is supplied.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.layout.layout
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.deployment.confidential
import com.evrinor.memento.client.common.util.iosHardwareKeyboardBackspaceWorkaroundLambda
import com.evrinor.utils.Platform
import com.evrinor.utils.PlatformInformation

/**
 * Punctuation the fuzzy search accepts besides letters and digits; space is absent because the
 * spacebar is filtered out before this check.
 */
val fuzzySearchAdditionalAcceptableChars = setOf<Char>(
    '_',
    '-',
    '[',
    ']',
    '{',
    '+',
    '=',
    '*',
    '&',
    '%',
    '$',
    '#',
    '@',
    '!',
    '~',
    '\"',
    '\'',
    '|',
    '\\',
    '/',
    '.',
    ',',
    '>',
    '<',
)
/**
 * The child is always measured and the layout keeps its full size, so hiding it leaves an empty
 * gap instead of shifting its neighbours; only placement is skipped.
 */
fun Modifier.visibility(visible: Boolean) = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    layout(placeable.width, placeable.height) {
        if (visible) {
            placeable.placeRelative(0, 0)
        }
    }
}

fun Modifier.mementoFuzzySearchKeyboardHandler(fastSearchStringMutable: MutableState<String>): Modifier {
    return onPreviewKeyEvent { keyEvent ->
        val key = keyEvent.key
        // Code points above 0xFFFF need a surrogate pair and cannot become one Char, so the
        // shift-by-16 test below lets them pass without adding anything.
        val letterHit = keyEvent.utf16CodePoint
        if (key == Key.Spacebar) {
        } else if (letterHit shr 16 != 0) {
            //Do nothing
        } else if (keyEvent.type == KeyEventType.KeyDown) {
            val letter = letterHit.toChar()
            // For example, typing 'a' then '_' grows the string from empty to "a_", while a
            // control character such as a tab fails both tests and is ignored.
            if (letter.isLetterOrDigit() || fuzzySearchAdditionalAcceptableChars.contains(letter)) {
                fastSearchStringMutable.value = "${fastSearchStringMutable.value}${letterHit.toChar()}"
                composeLogger.debug("Letter ${letter.toString().confidential()}")
                composeLogger.debug("Search string ${fastSearchStringMutable.value.confidential()}")
            }
        }

        // On iOS a shared lambda is reassigned on every key event, so it always trims the last
        // character of this handler's search string.
        if (PlatformInformation.currentPlatform == Platform.IOS) {
            iosHardwareKeyboardBackspaceWorkaroundLambda = {
                fastSearchStringMutable.value = fastSearchStringMutable.value.dropLast(1)
            }
        }

        when (key) {
            // Only key down trims, so one press and release removes exactly one character;
            // dropLast on an empty string leaves it empty.
            Key.Backspace -> {
                when (keyEvent.type) {
                    KeyEventType.KeyDown -> {
                        fastSearchStringMutable.value = fastSearchStringMutable.value.dropLast(1)
                    }
                }
            }
        }
        //Keep result false in order to preserve normal keyboard event processing
        //e.g. spacebar for clicks and whatnot
        return@onPreviewKeyEvent false
    }
}


fun Modifier.mementoKeyboardShortcuts(
    enabled: Boolean = true,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    onMoveLeft: (() -> Unit)? = null,
    onMoveRight: (() -> Unit)? = null,
    onEnterPress: (() -> Unit)? = null,
    onSpacePress: (() -> Unit)? = null,
    onEscapePress: (() -> Unit)? = null,
    onTabPress: (() -> Unit)? = null,
    onTabAndShiftPress: (() -> Unit)? = null,
): Modifier {
    // On key down, a handled key calls its callback and returns true, consuming the event; a null
    // callback hits the elvis branch and returns false, so the key propagates.
    return onPreviewKeyEvent { keyEvent ->
        val key = keyEvent.key
        // When disabled, every event passes through unconsumed.
        if (enabled.not()) {
            return@onPreviewKeyEvent false
        }
        var shiftRightDown = false
        var shiftLeftDown = false
        when (keyEvent.type) {
            KeyEventType.KeyDown -> {
                when (key) {
                    Key.DirectionDown -> {
                        onMoveDown?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    Key.DirectionUp -> {
                        onMoveUp?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    Key.DirectionLeft -> {
                        onMoveLeft?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    Key.DirectionRight -> {
                        onMoveRight?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    Key.Enter -> {
                        onEnterPress?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    Key.Spacebar -> {
                        onSpacePress?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    Key.Escape -> {
                        onEscapePress?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    Key.ShiftRight -> {
                        shiftRightDown = true
                    }
                    Key.ShiftLeft -> {
                        shiftLeftDown = true
                    }
                    Key.Tab -> {
                        // With shift held, Tab goes only to onTabAndShiftPress; if that is null,
                        // the event is not consumed and onTabPress is not tried.
                        if (keyEvent.isShiftPressed) {
                            onTabAndShiftPress?.invoke() ?: return@onPreviewKeyEvent false
                            return@onPreviewKeyEvent true
                        }
                        onTabPress?.invoke() ?: return@onPreviewKeyEvent false
                        return@onPreviewKeyEvent true
                    }
                    else -> {
                        return@onPreviewKeyEvent false
                    }
                }
            }
            KeyEventType.KeyUp -> {
                when(key) {
                    Key.ShiftRight -> {
                        shiftRightDown = true
                    }
                    Key.ShiftLeft -> {
                        shiftLeftDown = true
                    }
                    else -> {
                        //Nop
                    }
                }
            }
            KeyEventType.Unknown -> {
                //Nop
            }
        }



        // Key-up events, unknown events and shift key-downs all end here unconsumed.
        return@onPreviewKeyEvent false
    }
}
