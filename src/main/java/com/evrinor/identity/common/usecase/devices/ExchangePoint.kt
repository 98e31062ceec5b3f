package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.model.general.Transmittable
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.serialization.Serializable

/**
 * Where an adder and a new device meet: the adder's keys, then the new device's once it has joined
 * (null until then). Each encryption key is signed by the signature key beside it.
 */
@Serializable
data class ExchangePoint(
    val adderPublicKey: SignaturePublicKey,
    val adderAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>,
    val adderUserId: String,
    val newDeviceName: String? = null,
    val newDeviceType: DeviceType? = null,
    val newPublicKey: SignaturePublicKey? = null,
    val newAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>? = null,
) : Transmittable
