package com.evrinor.common.client.compose.util

import kotlinx.datetime.Instant

/**
 * Where and when the current drag began, so that a drag released quickly counts as a press.
 */
class DragTracker(
    var initialPosition: EventPosition = EventPosition(0f, 0f, 0f, 0f),
    var pressInstant: Instant = Instant.DISTANT_PAST,
)
