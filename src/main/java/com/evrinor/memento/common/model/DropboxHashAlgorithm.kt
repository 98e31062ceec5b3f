/*
 * Adapts the block-based Dropbox content hash to the storage hash interface. A caller can feed it
 * bytes, take the digest, and export or resume the running state as a RunningHash.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class DropboxHashAlgorithm : StorageHashAlgorithm {

    /**
     * Left out of serialization, so a decoded instance starts with a fresh hash.
     */
    @Transient
    private var partialStateHash = DropboxSha256Hash()

    override fun initializeWithSpecificHash(runningHash: RunningHash) {
        when (runningHash) {
            is RunningHash.DropboxSha256RunningHash -> {
                partialStateHash =
                    DropboxSha256Hash(startingState = runningHash.partialStateHash)
            }

            else -> {

            }
        }
    }

    override fun update(data: UByteArray) {
        partialStateHash.update(data)
    }

    override fun finalize(): UByteArray {
        return partialStateHash.finalize()
    }

    override val currentState: RunningHash get() {
        return RunningHash.DropboxSha256RunningHash(partialStateHash.getCurrentState().snapshot())
    }

}
