package com.evrinor.crypto.ppe.kdf

import com.evrinor.crypto.ppe.hash.CryptoHash
import com.evrinor.crypto.ppe.utils.ConfidentialCryptoParameter
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.utils.conversion.encodeToUByteArray

/**
 * Used for deriving subkeys with User defined subkey ids
 */
data class KdfKey (override val data: UByteArray): ConfidentialCryptoParameter() {

    init {
        checkSize(data, SIZE_BYTES)
    }

    /**
     * The context is reduced to its first 8 base64 characters of the hash, so contexts of any
     * length give a fixed-length subkey context.
     */
    fun deriveNewKdfKey(id: Int, context: String): KdfKey {
        // Subkey context is the first 8 characters of the base64 encoded context hash
        val contextHash = (CryptoHash.hashUByteArray(context.encodeToUByteArray())).toBase64String().slice(0 until 8)
        // The subkey is requested at SIZE_BYTES, so it always satisfies the size check in init.
        return KdfKey(KeyDerivation.deriveSubkey(id, SIZE_BYTES, contextHash, this).data)
    }

    /**
     * Overrides the data-class toString, which would print the key bytes.
     */
    override fun toString(): String {
        return super.toString()
    }

    companion object {
        val SIZE_BYTES = 32
    }


}
