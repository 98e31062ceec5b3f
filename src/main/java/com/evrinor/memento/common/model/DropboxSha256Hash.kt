/*
 * Computes the Dropbox content hash incrementally. Bytes pass through a per-block SHA-256, each
 * completed 4 MiB block appends its digest to state, and finalize hashes that concatenation once.
 * The constructor can restore a captured state so that hashing resumes after a pause. update and
 * getCurrentState may be called repeatedly, but finalize may be called only once, after which both
 * update and finalize throw.
 */
package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.hash.Sha256Hash
import com.evrinor.utils.logging.LoggerFactory

/**
 * Dropbox content hash: SHA-256 over the concatenated SHA-256 digests of consecutive 4 MiB blocks.
 * The running state can be captured and restored to continue hashing later.
 */
class DropboxSha256Hash(startingState: DropboxSha256PartialStateHash? = null) {
    companion object {
        val logger = LoggerFactory.createLogger("DropboxSha256Hash")
        const val BUFFER_SIZE = 4 * 1024 * 1024 // 4 MiB

        /**
         * One-shot helper for data that is already all in memory.
         */
        fun hash(data: UByteArray): UByteArray {
            val dropboxSha256Hash = DropboxSha256Hash()
            dropboxSha256Hash.update(data)
            return dropboxSha256Hash.finalize()
        }
    }

    private var isFinalized = startingState?.isFinalized ?: false

    private var state = startingState?.partialHash ?: ubyteArrayOf()
    /**
     * Total bytes consumed so far; taken modulo the block size, it gives the fill level of the
     * current block.
     */
    private var lastPosition = startingState?.lastPosition ?: 0L
    private var littleHash = Sha256Pure(startingState?.littleHashState)

    fun update(data: UByteArray) {
        if (isFinalized) {
            throw RuntimeException("Already finalized")
        }
        val receivedSize = data.size
        var currentlyInLittleHash = (lastPosition % BUFFER_SIZE).toInt()
        var consumedFromData = 0
        var remainingInData = receivedSize
        while (consumedFromData < receivedSize) {
            // Example: with 4,000,000 bytes already in the block and 500,000 arriving, 194,304
            // bytes complete the block, its digest is appended, and the rest starts the next
            // block.
            if (currentlyInLittleHash + remainingInData >= BUFFER_SIZE) {
                //Consume needed bytes, finalize
                val fill = data.copyOfRange(consumedFromData, consumedFromData + BUFFER_SIZE - currentlyInLittleHash)
                littleHash.update(fill)
                consumedFromData += fill.size
                remainingInData -= fill.size
                val chunk = littleHash.digest()
                // Each block starts a fresh hash, so block digests are independent of one another.
                littleHash = Sha256Pure()
                currentlyInLittleHash = 0
                lastPosition += fill.size
                state += chunk
            } else {
                //Consume all to little hash
                val chunk = data.copyOfRange(consumedFromData, data.size)
                littleHash.update(chunk)
                currentlyInLittleHash += receivedSize
                consumedFromData += receivedSize
                remainingInData -= receivedSize
                lastPosition += chunk.size
            }
        }
    }

    fun finalize(): UByteArray {
        logger.debug("finalizing $lastPosition")
        if (isFinalized) {
            throw RuntimeException("Already finalized")
        }
        isFinalized = true
        val currentlyInLittleHash = (lastPosition % BUFFER_SIZE).toInt()
        // A partial last block contributes a digest, while a length that ends exactly on a block
        // boundary adds none.
        if (currentlyInLittleHash != 0) {
            logger.debug("finalizing to $currentlyInLittleHash")
            val lastChunk = littleHash.digest()
            state += lastChunk
        }
        val hash = Sha256Hash.hashUByteArray(state).data
        return hash
    }

    fun getCurrentState(): DropboxSha256PartialStateHash {
        return DropboxSha256PartialStateHash(state, littleHash.partialState, lastPosition, isFinalized)
    }
}
