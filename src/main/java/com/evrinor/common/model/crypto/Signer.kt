/*
 * Sealed, serializable base type; every concrete subclass supplies a signature public key.
 */
package com.evrinor.common.model.crypto

import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import kotlinx.serialization.Serializable

@Serializable
sealed class Signer {
    abstract val  publicKey: SignaturePublicKey

}
