package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.serialization.Serializable

/**
 * What the adder hands a new device (encrypted to its temporary key): the new device as the server
 * registered it, the user's key set and the sync key, all that ClientKeyManagement.storeDevice takes
 * besides the device's own key pair.
 */
@Serializable
data class NewDeviceOnBoardingPackage(
    val device: Device,
    @Serializable(with = UByteArraySerializer::class) val serializedUniversalKeySet: UByteArray,
    val syncSymmetricKey: SymmetricAuthenticatedEncryptionKey,
) {
    val universalKeySet: UniversalKeySet
        get() = UniversalKeySet.deserializeFromUByteArray(serializedUniversalKeySet)
}
