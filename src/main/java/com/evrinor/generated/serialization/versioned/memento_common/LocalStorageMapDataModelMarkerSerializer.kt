/*
 * Encodes LocalStorageMap through its generated mirror at version 0. With no migrations, the only
 * input upgrade sees is a LocalStorageMap itself.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalStorageMap
import com.evrinor.memento.common.components.LocalStorageMapDataModelMarker
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [LocalStorageMapDataModelMarker]; LocalStorageMap is its only version.
 */
public object LocalStorageMapDataModelMarkerSerializer : VersionedSerializer<LocalStorageMapDataModelMarker, LocalStorageMap>(
    dataClassName = "LocalStorageMapDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedLocalStorageMap.serializer(),
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedLocalStorageMap.Companion::fromOriginal
) {
    override fun upgrade(data: LocalStorageMapDataModelMarker): LocalStorageMap {
        // Exhaustive over the marker's single subtype, so adding another subtype breaks
        // compilation here until it gets a branch.
        return when (data) {
            is LocalStorageMap -> data
        }
    }
}
