/*
 * Converts a nullable RemoteStorageProviderMap to and from a serializable copy with the same
 * string-keyed map of RemoteStorageProviderRecord, which defaults to empty. fromOriginal maps null
 * to null; otherwise both directions pass the map as is.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.RemoteStorageProviderMap
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of a nullable RemoteStorageProviderMap; a null RemoteStorageProviderMap has no mirror.
 */
@Serializable
public data class VersionedSerializationGeneratedRemoteStorageProviderMapNullable(
    public val map: Map<String, RemoteStorageProviderRecord> = emptyMap()
) : DataClassClone<RemoteStorageProviderMap?> {
    /**
     * This returns a non-null map even though the declared return type is nullable; nullness
     * arises only in fromOriginal's result.
     */
    override fun toOriginal(): RemoteStorageProviderMap? = RemoteStorageProviderMap(
        map = map
    )

    public companion object : DataClassCloneCreator<RemoteStorageProviderMap?> {
        override fun fromOriginal(original: RemoteStorageProviderMap?): VersionedSerializationGeneratedRemoteStorageProviderMapNullable? = if (original == null) null else VersionedSerializationGeneratedRemoteStorageProviderMapNullable(
            map = original.map
        )
    }
}
