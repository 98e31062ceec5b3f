/*
 * Pairs a numeric key identifier with a Base64 public key string for serialization.
 */
package com.evrinor.common.model.crypto

import com.evrinor.common.model.general.Transmittable
import kotlinx.serialization.Serializable

@Serializable
data class ServerPublicKey(
        val keyIdentifier: Long,
        val publicKeyBase64: String
) : Transmittable {
    /**
     * Empty companion lets other code add companion extension functions here.
     */
    companion object
}
