package com.evrinor.memento.common.util

import kotlin.time.Duration

/**
 * Bytes per second sent between two readings of the byte count; 0 when the count did not grow.
 * An interval shorter than a millisecond counts as one.
 */
fun calculateThroughput(previousSentSoFar: ULong, sentSoFar: ULong, duration: Duration): ULong {
    if (sentSoFar <= previousSentSoFar) {
        return 0u
    }
    val milliseconds = duration.inWholeMilliseconds.coerceAtLeast(1).toULong()
    return (sentSoFar - previousSentSoFar) * 1000u / milliseconds
}
