package com.evrinor.common.client.compose.util

/**
 * The mouse button of a [CommonMouseClickEvent].
 */
enum class CommonMouseClick {
    PRIMARY,
    SECONDARY
}

/**
 * Where a click landed, in pixels of the clicked element.
 */
data class ClickPosition(val x: Float, val y: Float)

/**
 * A key held during a click; NONE when no key is held.
 */
enum class CommonKeyPress {
    NONE,
    SHIFT,
    CTRL
}
