/*
 * Serializable holder of partial hash state that can snapshot itself.
 */
package com.evrinor.crypto.ppe.hash

import kotlinx.serialization.Serializable

@Serializable
data class QuickXorPartialStateHash(
    val partialHash: ULongArray,
    val lengthSoFar: ULong,
    val shiftSoFar: Int
) : SnapshotCopy<QuickXorPartialStateHash> {
    override fun snapshot(): QuickXorPartialStateHash {
        // Copies the array so mutating either state never affects the other.
        return QuickXorPartialStateHash(
            partialHash.copyOf(),
            lengthSoFar,
            shiftSoFar
        )
    }
}
