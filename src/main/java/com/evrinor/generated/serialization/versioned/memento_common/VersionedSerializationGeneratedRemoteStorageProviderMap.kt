/*
 * Converts a RemoteStorageProviderMap to and from a serializable copy holding the same map from
 * string keys to RemoteStorageProviderRecord. The companion builds the copy from an original, and
 * toOriginal goes back, passing the map through as is.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.RemoteStorageProviderMap
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of RemoteStorageProviderMap.
 */
@Serializable
public data class VersionedSerializationGeneratedRemoteStorageProviderMap(
    public val map: Map<String, RemoteStorageProviderRecord> = emptyMap()
) : DataClassClone<RemoteStorageProviderMap> {
    /**
     * If the map was absent from decoded data, its default gives an empty provider map here.
     */
    override fun toOriginal(): RemoteStorageProviderMap = RemoteStorageProviderMap(
        map = map
    )

    public companion object : DataClassCloneCreator<RemoteStorageProviderMap> {
        override fun fromOriginal(original: RemoteStorageProviderMap): VersionedSerializationGeneratedRemoteStorageProviderMap = VersionedSerializationGeneratedRemoteStorageProviderMap(
            map = original.map
        )
    }
}
