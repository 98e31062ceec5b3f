package com.evrinor.crypto.ppe.utils

import com.evrinor.utils.conversion.toBase64String
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A deserialized nonce starts unused, because the transient flag takes its initializer again.
 */
@Serializable
public abstract class CryptoNonce {
    // Tracks whether the nonce was already handed out; not part of the serialized form
    @Transient
    public val used: AtomicBoolean = atomic(false)
    /*
        If possible use always the use() function to get the actual UByteArray
     */
    internal abstract val data: UByteArray
    public fun use(): UByteArray {
        // compareAndSet lets only the first caller through, even concurrently; every later use()
        // throws.
        if (used.compareAndSet(expect = false, update = true)) {
            return data
        } else {
            throw RuntimeException("Nonce reuse detected!")
        }
    }

    /**
     * ONLY TO BE USED FOR EXPORT/IMPORT PURPOSES!
     */
    public fun read(): UByteArray {
        // Bypasses the used flag, so it neither marks nor detects reuse.
        return data
    }

    public fun toBase64String(): String {
        return data.toBase64String()
    }

    final override fun equals(other: Any?): Boolean {
        return other is CryptoNonce && this.data.contentEquals(other.data)
    }

    final override fun hashCode(): Int {
        return this.data.contentHashCode()
    }
}
