/*
 * Walks an inclusive LogIndex range upward one index at a time.
 */
package com.evrinor.common.consensus.kraft2

class LogIndexIterator(val start: LogIndex, private val endInclusive: LogIndex) : Iterator<LogIndex> {
    var current = start
    override fun hasNext(): Boolean {
        return current <= endInclusive
    }

    override fun next(): LogIndex {
        // The postfix increment returns the old value, then advances current.
        return current++
    }

}
