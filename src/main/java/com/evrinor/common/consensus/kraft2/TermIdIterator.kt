/*
 * Walks an inclusive TermId range upward, returning each term before incrementing.
 */
package com.evrinor.common.consensus.kraft2

class TermIdIterator(val start: TermId, private val endInclusive: TermId) : Iterator<TermId> {
    var current = start
    override fun hasNext(): Boolean {
        return current <= endInclusive
    }

    override fun next(): TermId {
        return current++
    }

}
