/*
 * Serializable, mutable state of an in-progress SHA-256 computation, so the computation can be
 * stored and resumed later.
 */
package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.hash.SnapshotCopy
import kotlinx.serialization.Serializable
import kotlin.UByteArray
import kotlin.UInt

/**
 * Intermediary class for the Sha256 implementation in
 * crypto-kotlin-ppe
 */
@Serializable
data class Sha256PurePartialState(
    var h: Array<UInt>,
    var counter: Long,
    var bufferCounter: Int,
    var buffer: UByteArray,
    var digested: Boolean
) : SnapshotCopy<Sha256PurePartialState> {
    /**
     * Copies both arrays, so later changes to this instance never reach the snapshot.
     */
    override fun snapshot(): Sha256PurePartialState {
        return Sha256PurePartialState(h.copyOf(), counter, bufferCounter, buffer.copyOf(), digested)
    }
}
