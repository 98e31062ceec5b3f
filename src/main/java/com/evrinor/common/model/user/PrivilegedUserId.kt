/*
 * Identifies a privileged user by a signature public key, using the key's Base64 form as the id,
 * computed once when the object is built.
 */
package com.evrinor.common.model.user

import com.evrinor.common.model.general.Transmittable
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import kotlinx.serialization.Serializable

@Serializable
data class PrivilegedUserId(
        val publicKey: SignaturePublicKey,
        val friendlyName: String = "",
        override val version: UInt = 1u
) : EvriNorId, Transmittable {

    override val id = publicKey.toBase64String()

    override fun stringForm(): String {
        return id
    }


    companion object {
        /**
         * Both constants use fixed 32-byte keys and are built lazily on first access, not when the
         * companion loads.
         */
        val TEST by lazy {
            val key = SignaturePublicKey(UByteArray(32) { i: Int -> 1u })
            PrivilegedUserId(key, friendlyName = "TEST")
        }

        val SYSTEM by lazy {
            val key = SignaturePublicKey(UByteArray(32) { i: Int -> 0u })
            PrivilegedUserId(key, friendlyName = "SYSTEM")
        }
    }
}
