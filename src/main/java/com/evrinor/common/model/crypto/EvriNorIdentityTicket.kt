package com.evrinor.common.model.crypto

import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * What a ticket attests: the device identity chain, valid from validFrom until validUntil.
 */
@Serializable
data class TicketValidityAndChain(
    val chain: List<SignedData<DeviceIdentityLink>>,
    @Serializable(with = InstantIso8601Serializer::class)
    val validFrom: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val validUntil: Instant,
)

/**
 * A device's ticket: the TicketValidityAndChain signed by an identity server, with that server's
 * identity chain.
 */
@Serializable
data class EvriNorIdentityTicket(
    val signerChain: ServerIdentityChainWithPermissions,
    val signedTicket: SignedData<TicketValidityAndChain>,
) {
    companion object {
        /**
         * The ticket of a device that has none yet: no signer and nothing signed.
         */
        val PLACEHOLDER_TICKER = EvriNorIdentityTicket(ServerIdentityChainWithPermissions(listOf()), SignedData(UByteArray(0)))
    }
}
