/*
 * Encodes MementoUserSyncState through its generated mirror at version 0. With an empty migrations
 * map, upgrade only passes values through.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserSyncStateDataModelMarker
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [MementoUserSyncStateDataModelMarker]; MementoUserSyncState is its only version.
 */
public object MementoUserSyncStateDataModelMarkerSerializer : VersionedSerializer<MementoUserSyncStateDataModelMarker, MementoUserSyncState>(
    dataClassName = "MementoUserSyncStateDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedMementoUserSyncState.serializer(),
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedMementoUserSyncState.Companion::fromOriginal
) {
    override fun upgrade(data: MementoUserSyncStateDataModelMarker): MementoUserSyncState {
        // Exhaustive over the single subtype, so extending the marker fails to build until this
        // when handles the new type.
        return when (data) {
            is MementoUserSyncState -> data
        }
    }
}
