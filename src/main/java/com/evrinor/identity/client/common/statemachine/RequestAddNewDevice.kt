/*
 * Serializable add-new-device action holding the new device's name, type and signature public key,
 * plus a temporary authenticated-encryption public key.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import kotlinx.serialization.Serializable

/**
 * Without contextual serializers, kotlinx.serialization needs DeviceType and both key types to be
 * serializable for this class to compile.
 */
@Serializable
data class RequestAddNewDevice(
    val newDeviceName: String,
    val newDeviceType: DeviceType,
    val newDevicePublicKey: SignaturePublicKey,
    val deviceTemporaryEncryptionKey: AsymmetricAuthenticatedEncryptionPublicKey
): IdentityAddingNewDeviceAction()
