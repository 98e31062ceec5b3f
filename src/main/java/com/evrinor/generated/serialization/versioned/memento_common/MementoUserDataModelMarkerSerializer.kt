/*
 * The version-0 payload is decoded with MementoUserV0's serializer before MementoUserUpgrader sees
 * it. The current format uses the generated MementoUser mirror and its fromOriginal.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.model.MementoUserDataModelMarker
import com.evrinor.memento.common.model.MementoUserUpgrader
import com.evrinor.memento.common.model.MementoUserV0
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [MementoUserDataModelMarker]: version 1 is MementoUser; older versions are upgraded by MementoUserUpgrader.
 */
public object MementoUserDataModelMarkerSerializer : VersionedSerializer<MementoUserDataModelMarker, MementoUser>(
    dataClassName = "MementoUserDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedMementoUser.serializer(),
    currentDataClassVersion = 1u,
    migrations = mapOf(0u to MementoUserV0.serializer()),
    mapToSelf = VersionedSerializationGeneratedMementoUser.Companion::fromOriginal
) {
    override fun upgrade(data: MementoUserDataModelMarker): MementoUser {
        // Conversion logic lives in MementoUserUpgrader rather than in an inline when, so this
        // serializer and the nullable one share it.
        return MementoUserUpgrader.upgrade(data)
    }
}
