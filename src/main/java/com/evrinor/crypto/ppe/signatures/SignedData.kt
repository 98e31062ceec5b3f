/*
 * Holds signed bytes tagged with an unused SignedType parameter. The verify methods pass these
 * bytes and a public key to CryptoSignature, which returns the content as bytes or as text.
 */
package com.evrinor.crypto.ppe.signatures

import com.evrinor.crypto.ppe.utils.BackedByUByteArrayWithEqualsAndOverride
import kotlinx.serialization.Serializable

@Serializable
data class SignedData<SignedType> internal constructor(override val data: UByteArray) : BackedByUByteArrayWithEqualsAndOverride() {

    override fun toString(): String {
        // Empty data prints a placeholder instead of an encoded string.
        return if (data.isEmpty()) {
            "[NO DATA]"
        } else {
            data.partialBase64String()
        }
    }

    public fun verifyAndReturnUByteArray(signingKey: SignaturePublicKey): UByteArray {
        return CryptoSignature.verifyAndReturnDataAsArray(this, signingKey)
    }

    public fun toStringAfterVerify(signingKey: SignaturePublicKey): String {
        return CryptoSignature.verifyAndReturnDataAsString(this, signingKey)
    }

}
