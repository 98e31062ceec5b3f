/*
 * An inclusive TermId range that supports containment checks and iterates in ascending order.
 */
package com.evrinor.common.consensus.kraft2

class TermIdRange(override val start: TermId, override val endInclusive: TermId) : ClosedRange<TermId>, Iterable<TermId> {
    override fun iterator(): Iterator<TermId> = TermIdIterator(start, endInclusive)
}
