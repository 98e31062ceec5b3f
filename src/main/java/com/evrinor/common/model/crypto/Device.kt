package com.evrinor.common.model.crypto

import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import com.evrinor.utils.versioning.DataModelMarker
import kotlinx.serialization.Serializable

sealed interface DeviceDataModelMarker : DataModelMarker

/**
 * A device of a user: its name and type, its signature public key, the chain of links by which the
 * user's key vouches for it, and the ticket an identity server gave it.
 */
@Serializable(with = DeviceDataModelMarkerSerializer::class)
data class Device(
    val userId: EvriNorUserId,
    val deviceId: DeviceId,
    val name: String,
    val deviceType: DeviceType,
    val publicKey: SignaturePublicKey,
    val userSignaturePublicKey: SignaturePublicKey,
    val deviceIdentityChain: DeviceIdentityChain,
    val evriNorIdentityTicket: EvriNorIdentityTicket,
) : DeviceDataModelMarker, Transmittable {
    /**
     * Throws unless the identity chain, signed by the user's key, ends in a link for this device and
     * key, and the ticket (unless still the placeholder) was signed by a server whose identity chain
     * leads to the root key.
     */
    fun validate(rootSignaturePublicKey: SignaturePublicKey) {
        val lastLink = deviceIdentityChain.validateAndReturnLastLink(rootSignaturePublicKey, userSignaturePublicKey)
        if (lastLink.userId != userId || lastLink.deviceId != deviceId || lastLink.devicePublicKey != publicKey) {
            throw RuntimeException("The device identity chain does not end in this device")
        }
        if (evriNorIdentityTicket != EvriNorIdentityTicket.PLACEHOLDER_TICKER) {
            val ticketSigner = evriNorIdentityTicket.signerChain.validateAndGetLastPublicKeyIgnoringTime(rootSignaturePublicKey)
            CryptoSignature.verifyAndReturnDataAsString(evriNorIdentityTicket.signedTicket, ticketSigner)
        }
    }

    /**
     * Throws unless [other] is valid; true when it differs from this device at most in its ticket
     * and name.
     */
    fun equalIgnoringTicketAndName(rootSignaturePublicKey: SignaturePublicKey, other: Device): Boolean {
        other.validate(rootSignaturePublicKey)
        return copy(name = other.name, evriNorIdentityTicket = other.evriNorIdentityTicket) == other
    }
}
