/*
 * Defines one shared serializer object for nullable UserFileStorageState values. It fills
 * NullableVersionedSerializer's constructor with a nullable form of the generated serializer, data
 * class version 0 and no migrations. Upgrading of marker data is handed to
 * UserFileStorageStateUpgrader.
 */
package com.evrinor.generated.serialization.versioned.memento_client

import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageStateDataModelMarker
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageStateUpgrader
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * The cast to a nullable DataClassClone serializer is unchecked because of generic erasure.
 * Passing null for mapToOriginal means this object supplies no mapping back to the original type.
 */
public object UserFileStorageStateDataModelMarkerNullableSerializer :
    NullableVersionedSerializer<UserFileStorageStateDataModelMarker, UserFileStorageState?>(
        dataClassName = "UserFileStorageStateDataModelMarker",
        dataClassSerializer = VersionedSerializationGeneratedUserFileStorageStateNullable.serializer().nullable
            as KSerializer<DataClassClone<UserFileStorageState?>?>,
        currentDataClassVersion = 0u,
        migrations = emptyMap(),
        mapToSelf = VersionedSerializationGeneratedUserFileStorageStateNullable::fromOriginal,
        mapToOriginal = null
    ) {
    /**
     * Every call forwards to UserFileStorageStateUpgrader. The return type is non-null even though
     * the original type argument above is nullable.
     */
    override fun upgrade(data: UserFileStorageStateDataModelMarker): UserFileStorageState {
        return UserFileStorageStateUpgrader.upgrade(data)
    }
}
