/*
 * Nullable versioned serializer for MementoUserSyncState at version 0 with no migrations. It uses
 * the nullable mirror's serializer, and its fromOriginal maps null to null.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserSyncStateDataModelMarker
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Nullable versioned serializer for [MementoUserSyncStateDataModelMarker], with the same versions.
 */
public object MementoUserSyncStateDataModelMarkerNullableSerializer : NullableVersionedSerializer<MementoUserSyncStateDataModelMarker, MementoUserSyncState>(
    dataClassName = "MementoUserSyncStateDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedMementoUserSyncStateNullable.serializer().nullable,
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedMementoUserSyncStateNullable.Companion::fromOriginal
) {
    override fun upgrade(data: MementoUserSyncStateDataModelMarker): MementoUserSyncState {
        // The when has no else, so it compiles only while MementoUserSyncState is the marker's
        // only subtype, and a new version needs a branch here.
        return when (data) {
            is MementoUserSyncState -> data
        }
    }
}
