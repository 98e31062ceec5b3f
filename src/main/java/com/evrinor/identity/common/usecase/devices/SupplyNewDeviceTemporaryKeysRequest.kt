package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.serialization.Serializable

/**
 * The body of supplyNewDeviceTemporaryKeys: the new device's name, type, signature key and its
 * temporary encryption key signed with that signature key.
 */
@Serializable
data class SupplyNewDeviceTemporaryKeysRequest(
    val newDeviceName: String,
    val newDeviceType: DeviceType,
    val newPublicKey: SignaturePublicKey,
    val newAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>,
)
