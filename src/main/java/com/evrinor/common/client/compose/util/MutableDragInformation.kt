package com.evrinor.common.client.compose.util

/**
 * The current drag: its phase and the pointer's position, both updated in place as it goes.
 */
data class MutableDragInformation(
    var eventType: DragEventType,
    var mutablePositionInWindow: MutableEventPosition,
)
