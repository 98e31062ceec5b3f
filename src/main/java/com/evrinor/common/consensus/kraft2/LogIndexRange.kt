/*
 * An inclusive LogIndex range for `in` checks and for loops, empty when start exceeds
 * endInclusive.
 */
package com.evrinor.common.consensus.kraft2

class LogIndexRange(override val start: LogIndex, override val endInclusive: LogIndex) : ClosedRange<LogIndex>, Iterable<LogIndex> {
    override fun iterator(): Iterator<LogIndex> = LogIndexIterator(start, endInclusive)
}
