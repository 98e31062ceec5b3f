/*
 * Hashes storage data with one of two resumable engines, SHA-256 or QuickXor, chosen by hashType.
 * Callers feed bytes through update and get the digest from finalize. currentState captures the
 * partial state as a RunningHash, which initializeWithSpecificHash can later restore. Both engines
 * are transient, so serializing keeps only hashType, and a deserialized instance starts with fresh
 * engines.
 */
package com.evrinor.memento.common.model

import com.evrinor.crypto.ppe.hash.QuickXorHash
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class MicrosoftHashAlgorithm(val hashType: MicrosoftHashType): StorageHashAlgorithm {

    /**
     * Both engines are always allocated, but each method reads or feeds only the one that matches
     * hashType.
     */
    @Transient
    private var partialStateHash = Sha256Pure()
    @Transient
    private var quickXorHash = QuickXorHash()

    /**
     * Replaces the active engine with one rebuilt from saved state. A RunningHash of the other
     * kind throws RuntimeException, so the state must come from an instance with the same
     * hashType.
     */
    override fun initializeWithSpecificHash(runningHash: RunningHash) {
        when(hashType) {
            MicrosoftHashType.SHA256 -> {
                if (runningHash is RunningHash.Sha256RunningHash) {
                    partialStateHash = Sha256Pure(runningHash.partialStateHash)
                } else {
                    throw RuntimeException("Unsupported type $runningHash")
                }
            }
            MicrosoftHashType.QUICK_XOR -> {
                if (runningHash is RunningHash.QuickXorRunningHash) {
                    quickXorHash = QuickXorHash(runningHash.partialStateHash)
                } else {
                    throw RuntimeException("Unsupported type $runningHash")
                }
            }
        }
    }

    override fun update(data: UByteArray) {
        when(hashType) {
            MicrosoftHashType.SHA256 -> partialStateHash.update(data)
            MicrosoftHashType.QUICK_XOR -> quickXorHash.update(data)
        }
    }

    override fun finalize(): UByteArray {
        return when(hashType) {
            MicrosoftHashType.SHA256 -> partialStateHash.digest()
            MicrosoftHashType.QUICK_XOR -> quickXorHash.final()
        }
    }

    override val currentState: RunningHash get() {
        return when(hashType) {
            MicrosoftHashType.SHA256 -> {
                RunningHash.Sha256RunningHash(partialStateHash.partialState.snapshot())
            }
            MicrosoftHashType.QUICK_XOR -> {
                RunningHash.QuickXorRunningHash(quickXorHash.getCurrentState().snapshot())
            }
        }
    }
}
