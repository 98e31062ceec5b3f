/*
 * Wraps a Sha256Pure hasher that is fed through update and closed by finalize. Its partial state
 * can be exported as a RunningHash and restored later, so a hash can resume after serialization.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class GoogleHashAlgorithm : StorageHashAlgorithm {
    /**
     * Not serialized, so a deserialized instance starts fresh until initializeWithSpecificHash
     * restores saved state.
     */
    @Transient
    private var partialStateHash = Sha256Pure()

    override fun initializeWithSpecificHash(runningHash: RunningHash) {
        when(runningHash) {
            is RunningHash.Sha256RunningHash -> {
                partialStateHash = Sha256Pure(runningHash.partialStateHash)
            }
            else -> {
                // Only Sha256RunningHash state is accepted; any other variant fails.
                throw RuntimeException("Unsupported type $runningHash")
            }
        }
    }

    override fun update(data: UByteArray) {
        partialStateHash.update(data)
    }

    override fun finalize(): UByteArray {
        val digest = partialStateHash.digest()
        return digest
    }

    override val currentState: RunningHash get() {
        return RunningHash.Sha256RunningHash(partialStateHash.partialState.snapshot())
    }



}
