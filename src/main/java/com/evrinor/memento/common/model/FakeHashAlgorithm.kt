/*
 * Produces a hash equal to the constructor path's encoded bytes; update discards all input, so
 * finalize gives the same result whatever data was fed.
 */
package com.evrinor.memento.common.model

import com.evrinor.utils.conversion.encodeToUByteArray

class FakeHashAlgorithm(
    path: String
) : StorageHashAlgorithm {
    private val finalHash: UByteArray = path.encodeToUByteArray()
    override fun initializeWithSpecificHash(runningHash: RunningHash) {
        TODO("Not yet implemented")
    }

    override fun update(data: UByteArray) {

    }

    override fun finalize(): UByteArray {
        // Returns the stored array itself, not a copy, so every call yields the same instance.
        return finalHash
    }

    override val currentState: RunningHash get() {
        TODO("Not yet implemented")
    }

}
