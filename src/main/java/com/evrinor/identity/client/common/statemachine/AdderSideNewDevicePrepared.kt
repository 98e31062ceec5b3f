/*
 * Serializable action in the adding-new-device state machine that carries the new device together
 * with its signature public key and its temporary encryption public key.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.Device
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * Only newDevice is encoded through DeviceDataModelMarkerSerializer; the two key fields use their
 * own types' serializers.
 */
@Serializable
data class AdderSideNewDevicePrepared(

    @Serializable(DeviceDataModelMarkerSerializer::class)
    val newDevice: Device,
    val newDeviceSignaturePublicKey: SignaturePublicKey,
    val newDeviceTemporaryEncryptionPublicKey: AsymmetricAuthenticatedEncryptionPublicKey,
    ): IdentityAddingNewDeviceAction()
