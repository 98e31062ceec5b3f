package com.evrinor.identity.common.usecase.registration

import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import kotlinx.serialization.Serializable

/**
 * Claims a connector code for the user id the server proposed: the first device, its key, the new
 * user key and the device identity chain signed with that user key.
 */
@Serializable
data class PasswordlessRegistrationRequest(
    val potentialUserId: EvriNorUserId,
    val connectorCode: String,
    val deviceName: String,
    val deviceType: DeviceType,
    val devicePublicKey: SignaturePublicKey,
    val userSignaturePublicKey: SignaturePublicKey,
    val deviceIdentityChain: DeviceIdentityChain,
)
