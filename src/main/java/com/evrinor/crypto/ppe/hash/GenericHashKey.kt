/*
 * Holds a secret key for BLAKE2b generic hashing. The init block rejects any array whose length is
 * not crypto_generichash_blake2b_KEYBYTES, and randomKey hands generation of a new key to
 * CryptoHash.genericHashKeygen.
 */
package com.evrinor.crypto.ppe.hash

import com.evrinor.crypto.ppe.utils.ConfidentialCryptoParameter
import com.evrinor.crypto.ppe.utils.checkSize
import com.evrinor.kotlin.crypto.generichash.crypto_generichash_blake2b_KEYBYTES

data class GenericHashKey internal constructor (
    override val data: UByteArray
) : ConfidentialCryptoParameter(){
    init {
        checkSize(data, crypto_generichash_blake2b_KEYBYTES)
    }

    override fun toString(): String {
        return super.toString()
    }


    companion object {
        fun randomKey(): GenericHashKey {
            return CryptoHash.genericHashKeygen()
        }
    }
}
