/*
 * Serializable claim that a public key holds organizational and server permissions, naming its
 * owner and signer, and valid only within a time window stored as ISO-8601 text.
 */
package com.evrinor.common.model.crypto

import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class ServiceChainLinkWithPermission(
    val owner: String,
    val signer: String,
    override val publicKey: SignaturePublicKey,
    val permissions: Set<OrganizationalPermissions>,
    @Serializable(with = InstantIso8601Serializer::class)
    val validFrom: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val validUntil: Instant,
    val serverPermissions: Set<ServerPermissions> = setOf()
    ): IdentityClaim {
        init {
            // Equal bounds also throw, so the window must have positive length; from and until
            // both at noon is rejected.
            if(validFrom >= validUntil) {
                throw RuntimeException("Invalid validity. From $validFrom to $validUntil")
            }
        }
    }
