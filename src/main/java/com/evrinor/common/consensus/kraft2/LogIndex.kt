/*
 * Wraps a ULong log position in a serializable inline class that compares by its raw value. Its
 * operators step, offset, measure distance and build inclusive ranges that can be iterated.
 */
package com.evrinor.common.consensus.kraft2

import kotlin.jvm.JvmInline
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LI")
@JvmInline
value class LogIndex(val value: ULong) : Comparable<LogIndex>
{
    override operator fun compareTo(other: LogIndex): Int {
        return this.value.compareTo(other.value)
    }

    operator fun rangeTo(other: LogIndex): LogIndexRange {
        return LogIndexRange(this, other)
    }

    operator fun inc(): LogIndex {
        return LogIndex(this.value + 1UL)
    }

    operator fun plus(other: ULong): LogIndex {
        return LogIndex(this.value + other)
    }

    operator fun minus(other: ULong): LogIndex {
        return LogIndex(this.value - other)
    }

    // Distance between two indices
    operator fun minus(other: LogIndex): ULong {
        // The subtraction is unsigned, so a smaller index minus a larger one wraps: LogIndex(3) -
        // LogIndex(5) gives ULong.MAX_VALUE - 1.
        return this.value - other.value
    }
}
