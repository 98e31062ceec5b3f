package com.evrinor.common.client.compose.util

/**
 * The mouse button and keys held during a pointer event.
 */
data class InteractionModifiers(
    val rightClick: Boolean = false,
    val ctrlPressed: Boolean = false,
    val shiftPressed: Boolean = false,
)
