/*
 * Holds the stored records of the remote storage accounts, keyed by storage controller id, and is
 * serialized with the generated versioned serializer it names.
 */
package com.evrinor.memento.common.components

import com.evrinor.generated.serialization.versioned.memento_common.RemoteStorageProviderMapDataModelMarkerSerializer
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import kotlinx.serialization.Serializable

/**
 * RemoteStorageProviderImpl produces changed maps with copy instead of assigning map.
 */
@Serializable(with = RemoteStorageProviderMapDataModelMarkerSerializer::class)
data class RemoteStorageProviderMap(
    var map: Map<String, RemoteStorageProviderRecord> = emptyMap(),
) : RemoteStorageProviderMapDataModelMarker {
    companion object
}
