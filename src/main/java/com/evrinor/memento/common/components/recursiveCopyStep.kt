package com.evrinor.memento.common.components

import kotlin.ULong

/**
 * Returns at once, so calling it for every step costs almost nothing.
 */
internal suspend fun recursiveCopyStep(value: ULong) {
    // Progress updates are ignored.
}
