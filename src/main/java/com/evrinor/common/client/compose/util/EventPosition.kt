package com.evrinor.common.client.compose.util

import androidx.compose.ui.geometry.Offset

/**
 * Where a pointer event happened: in the window (global) and inside the element that handled it
 * (relative). Adding an offset moves both.
 */
data class EventPosition(
    val globalPositionX: Float,
    val globalPositionY: Float,
    val relativePositionX: Float,
    val relativePositionY: Float,
) {
    operator fun plus(offset: Offset) = EventPosition(
        globalPositionX + offset.x, globalPositionY + offset.y,
        relativePositionX + offset.x, relativePositionY + offset.y
    )

    fun globalPositionToOffset() = Offset(globalPositionX, globalPositionY)

    fun relativePositionToOffset() = Offset(relativePositionX, relativePositionY)

    fun toMutableEventPosition() =
        MutableEventPosition(globalPositionX, globalPositionY, relativePositionX, relativePositionY)
}

/**
 * The changing position of a drag, in the same terms as [EventPosition].
 */
data class MutableEventPosition(
    var globalPositionX: Float = 0f,
    var globalPositionY: Float = 0f,
    var relativePositionX: Float = 0f,
    var relativePositionY: Float = 0f,
) {
    operator fun plus(offset: Offset) = toImmutableEventPosition().plus(offset).toMutableEventPosition()

    fun globalPositionToOffset() = Offset(globalPositionX, globalPositionY)

    fun relativePositionToOffset() = Offset(relativePositionX, relativePositionY)

    fun toImmutableEventPosition() =
        EventPosition(globalPositionX, globalPositionY, relativePositionX, relativePositionY)
}
