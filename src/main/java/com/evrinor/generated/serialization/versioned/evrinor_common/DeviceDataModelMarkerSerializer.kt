/*
 * The non-null counterpart: version 0, no migrations, encoded through
 * VersionedSerializationGeneratedDevice with its fromOriginal as mapToSelf.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceDataModelMarker
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [DeviceDataModelMarker]; Device is its only version.
 */
public object DeviceDataModelMarkerSerializer : VersionedSerializer<DeviceDataModelMarker, Device>(
    dataClassName = "DeviceDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedDevice.serializer(),
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedDevice.Companion::fromOriginal
) {
    override fun upgrade(data: DeviceDataModelMarker): Device {
        // This is exhaustive without else, so adding a subtype to the marker breaks compilation
        // here until the subtype gets its own branch.
        return when (data) {
            is Device -> data
        }
    }
}
