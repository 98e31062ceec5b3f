/*
 * Defines one shared serializer object for non-null UserFileStorageState values. It is configured
 * like its nullable sibling but without the nullable wrapper. It uses data class version 0, an
 * empty migration map and no mapping back to the original type.
 */
package com.evrinor.generated.serialization.versioned.memento_client

import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageStateDataModelMarker
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageStateUpgrader
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.VersionedSerializer
import kotlinx.serialization.KSerializer

/**
 * The generated serializer is cast to a DataClassClone serializer, and that type argument is not
 * checked at runtime.
 */
public object UserFileStorageStateDataModelMarkerSerializer : VersionedSerializer<UserFileStorageStateDataModelMarker, UserFileStorageState>(
    dataClassName = "UserFileStorageStateDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedUserFileStorageState.serializer()
        as KSerializer<DataClassClone<UserFileStorageState>>,
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedUserFileStorageState::fromOriginal,
    mapToOriginal = null
) {
    /**
     * The serializer holds no upgrade logic of its own and defers entirely to
     * UserFileStorageStateUpgrader.
     */
    override fun upgrade(data: UserFileStorageStateDataModelMarker): UserFileStorageState {
        return UserFileStorageStateUpgrader.upgrade(data)
    }
}
