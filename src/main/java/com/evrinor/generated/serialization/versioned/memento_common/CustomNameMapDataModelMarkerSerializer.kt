/*
 * Encodes CustomNameMap through its generated mirror at version 0 with an empty migrations map, so
 * upgrade just passes the value through.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.CustomNameMap
import com.evrinor.memento.common.components.CustomNameMapDataModelMarker
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [CustomNameMapDataModelMarker]; CustomNameMap is its only version.
 */
public object CustomNameMapDataModelMarkerSerializer : VersionedSerializer<CustomNameMapDataModelMarker, CustomNameMap>(
    dataClassName = "CustomNameMapDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedCustomNameMap.serializer(),
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedCustomNameMap.Companion::fromOriginal
) {
    override fun upgrade(data: CustomNameMapDataModelMarker): CustomNameMap {
        // No else branch, so a new subtype of CustomNameMapDataModelMarker stops the build here
        // until it is handled.
        return when (data) {
            is CustomNameMap -> data
        }
    }
}
