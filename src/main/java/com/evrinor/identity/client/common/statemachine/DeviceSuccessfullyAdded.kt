/*
 * Serializable action reporting a completed device addition, carrying the new device record
 * together with the public keys it supplied for signatures and temporary authenticated encryption.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.Device
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.Serializable

@Serializable
data class DeviceSuccessfullyAdded(
    val operationId: UInt,
    @Serializable(with = DeviceDataModelMarkerSerializer::class)
    val newDevice: Device,
    val newDeviceSignaturePublicKey: SignaturePublicKey,
    val newDeviceTemporaryEncryptionKey: AsymmetricAuthenticatedEncryptionPublicKey
) : IdentityAddingNewDeviceAction()
