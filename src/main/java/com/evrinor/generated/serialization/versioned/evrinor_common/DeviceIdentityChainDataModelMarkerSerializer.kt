/*
 * Encodes DeviceIdentityChain at version 1 and keeps version 0 as a migration whose payload is
 * decoded with DeviceIdentityChainV0's serializer. upgrade then maps either subtype to the current
 * class, and the nullable serializer reuses that mapping.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.DeviceIdentityChainDataModelMarker
import com.evrinor.common.model.crypto.DeviceIdentityChainV0
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [DeviceIdentityChainDataModelMarker]. Version 0 (DeviceIdentityChainV0)
 * also carried the server identity chain, which the current version dropped.
 */
public object DeviceIdentityChainDataModelMarkerSerializer : VersionedSerializer<DeviceIdentityChainDataModelMarker, DeviceIdentityChain>(
    dataClassName = "DeviceIdentityChainDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedDeviceIdentityChain.serializer(),
    currentDataClassVersion = 1u,
    migrations = mapOf(0u to DeviceIdentityChainV0.serializer()),
    mapToSelf = VersionedSerializationGeneratedDeviceIdentityChain.Companion::fromOriginal
) {
    override fun upgrade(data: DeviceIdentityChainDataModelMarker): DeviceIdentityChain {
        // The current chain is built only from V0's userId and chain. With no else branch, a third
        // subtype of the marker fails to compile until it is handled here.
        return when (data) {
            is DeviceIdentityChainV0 -> DeviceIdentityChain(userId = data.userId, chain = data.chain)
            is DeviceIdentityChain -> data
        }
    }
}
