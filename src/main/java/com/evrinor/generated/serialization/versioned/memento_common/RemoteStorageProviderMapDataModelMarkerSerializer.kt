/*
 * Encodes RemoteStorageProviderMap through its generated mirror at version 0 with no migrations.
 * Because no older format exists, upgrade has nothing to convert.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.RemoteStorageProviderMap
import com.evrinor.memento.common.components.RemoteStorageProviderMapDataModelMarker
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [RemoteStorageProviderMapDataModelMarker]; RemoteStorageProviderMap is its only version.
 */
public object RemoteStorageProviderMapDataModelMarkerSerializer : VersionedSerializer<RemoteStorageProviderMapDataModelMarker, RemoteStorageProviderMap>(
    dataClassName = "RemoteStorageProviderMapDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedRemoteStorageProviderMap.serializer(),
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedRemoteStorageProviderMap.Companion::fromOriginal
) {
    override fun upgrade(data: RemoteStorageProviderMapDataModelMarker): RemoteStorageProviderMap {
        // No else branch, so the build fails here once the marker gains a second subtype. A real
        // version bump also needs a migrations entry and a higher version.
        return when (data) {
            is RemoteStorageProviderMap -> data
        }
    }
}
