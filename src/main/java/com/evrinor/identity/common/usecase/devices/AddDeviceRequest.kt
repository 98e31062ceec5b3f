/*
 * Serializable request pairing a user's id and signature public key with two Device values: the
 * new device and the adder device.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * Both Device fields use DeviceDataModelMarkerSerializer instead of the default serializer.
 */
@Serializable
data class AddDeviceRequest(
    val userId: EvriNorUserId,
    val userPublicKey: SignaturePublicKey,
    @Serializable(with = DeviceDataModelMarkerSerializer::class) val newDevice: Device,
    @Serializable(with = DeviceDataModelMarkerSerializer::class) val adderDevice: Device
)
