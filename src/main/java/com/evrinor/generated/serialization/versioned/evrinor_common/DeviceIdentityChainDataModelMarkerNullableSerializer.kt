/*
 * Nullable variant at version 1. The current format goes through the nullable mirror, and the
 * version-0 migration uses DeviceIdentityChainV0's serializer made nullable, so both formats
 * accept a null value.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.DeviceIdentityChainDataModelMarker
import com.evrinor.common.model.crypto.DeviceIdentityChainV0
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Nullable versioned serializer for [DeviceIdentityChainDataModelMarker], with the same versions.
 */
public object DeviceIdentityChainDataModelMarkerNullableSerializer : NullableVersionedSerializer<DeviceIdentityChainDataModelMarker, DeviceIdentityChain>(
    dataClassName = "DeviceIdentityChainDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedDeviceIdentityChainNullable.serializer().nullable,
    currentDataClassVersion = 1u,
    migrations = mapOf(0u to DeviceIdentityChainV0.serializer().nullable),
    mapToSelf = VersionedSerializationGeneratedDeviceIdentityChainNullable.Companion::fromOriginal
) {
    override fun upgrade(data: DeviceIdentityChainDataModelMarker): DeviceIdentityChain {
        // Delegates to the non-null serializer, so V0 and current chains are upgraded by one
        // mapping, and a change there applies here too.
        return DeviceIdentityChainDataModelMarkerSerializer.upgrade(data)
    }
}
