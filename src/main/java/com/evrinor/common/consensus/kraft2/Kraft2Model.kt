/*
 * Picks the larger of two LogIndex values by comparison; ties return a.
 */
package com.evrinor.common.consensus.kraft2

fun maxOf(a: LogIndex, b: LogIndex): LogIndex {
    return if (a >= b) {
        a
    }
    else {
        b
    }
}
