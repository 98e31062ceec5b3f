package com.evrinor.memento.common.components

import kotlin.ULong

/**
 * Returns at once; value is never read, so any count is accepted.
 */
internal suspend fun recursiveMoveStep(value: ULong) {
    // Progress updates are ignored.
}
