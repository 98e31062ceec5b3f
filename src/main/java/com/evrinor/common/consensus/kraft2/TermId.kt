/*
 * Wraps a ULong election term in a serializable inline class that compares by its raw value. It
 * supports stepping, term-to-term addition and subtraction, and inclusive iterable ranges.
 */
package com.evrinor.common.consensus.kraft2

import kotlin.jvm.JvmInline
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("TI")
@JvmInline
value class TermId(val value: ULong) : Comparable<TermId>
{
    override operator fun compareTo(other: TermId): Int {
        return this.value.compareTo(other.value)
    }

    operator fun rangeTo(other: TermId): TermIdRange {
        return TermIdRange(this, other)
    }

    operator fun inc(): TermId {
        return TermId(this.value + 1UL)
    }

    operator fun plus(other: TermId): TermId {
        return TermId(this.value + other.value)
    }

    /**
     * Unsigned subtraction wraps, so TermId(1) - TermId(2) gives ULong.MAX_VALUE.
     */
    operator fun minus(other: TermId): TermId {
        return TermId(this.value - other.value)
    }

}
