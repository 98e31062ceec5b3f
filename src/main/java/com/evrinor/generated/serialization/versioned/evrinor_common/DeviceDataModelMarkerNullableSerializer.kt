/*
 * Wires the nullable Device mirror into a NullableVersionedSerializer at version 0 with no
 * migrations, so upgrade only has to pass a Device through. mapToSelf is the mirror's
 * fromOriginal, which maps null to null.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceDataModelMarker
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Nullable versioned serializer for [DeviceDataModelMarker]; Device is its only version.
 */
public object DeviceDataModelMarkerNullableSerializer : NullableVersionedSerializer<DeviceDataModelMarker, Device>(
    dataClassName = "DeviceDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedDeviceNullable.serializer().nullable,
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedDeviceNullable.Companion::fromOriginal
) {
    override fun upgrade(data: DeviceDataModelMarker): Device {
        // The when has no else branch, so it compiles only while Device is the marker's sole
        // subtype. A new subtype fails to build until it gets a branch here.
        return when (data) {
            is Device -> data
        }
    }
}
