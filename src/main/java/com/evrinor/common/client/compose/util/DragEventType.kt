package com.evrinor.common.client.compose.util

/**
 * The phase of a drag, from its start to its end or cancellation; INACTIVE before any drag.
 */
enum class DragEventType {
    INACTIVE,
    START,
    DRAGGING,
    STOPPED,
    CANCELLED
}
