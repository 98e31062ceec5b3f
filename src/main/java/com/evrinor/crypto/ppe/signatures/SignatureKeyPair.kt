/*
 * Pairs a signature public key and secret key, erasing both together, and can rebuild the pair
 * from the secret key alone.
 */
package com.evrinor.crypto.ppe.signatures

import com.evrinor.crypto.ppe.utils.Eraseable

data class SignatureKeyPair(
    val publicKey: SignaturePublicKey,
    val secretKey: SignatureSecretKey
) : Eraseable, SignatureKeyPairDataModelMarker {
    override fun erase() {
        publicKey.erase()
        secretKey.erase()
    }

    companion object {
        /**
         * sliceArray throws if the secret key has fewer than 64 bytes; with 64 bytes, bytes 32–63
         * become the public key.
         */
        fun fromSecretKey(secretKey: SignatureSecretKey): SignatureKeyPair {
            // The public key is taken from the second half of the secret key
            val publicKeyPairData = secretKey.data.sliceArray(32 until 64)
            val publicKey = SignaturePublicKey(publicKeyPairData)
            return SignatureKeyPair(
                publicKey,
                secretKey
            )

        }
    }
}
