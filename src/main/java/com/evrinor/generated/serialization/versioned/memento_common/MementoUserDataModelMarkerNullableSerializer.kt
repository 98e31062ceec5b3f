/*
 * Nullable variant at version 1. The current format goes through the nullable MementoUser mirror,
 * and the version-0 migration uses MementoUserV0's serializer made nullable, so both formats
 * accept null.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.model.MementoUserDataModelMarker
import com.evrinor.memento.common.model.MementoUserUpgrader
import com.evrinor.memento.common.model.MementoUserV0
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Nullable versioned serializer for [MementoUserDataModelMarker], with the same versions.
 */
public object MementoUserDataModelMarkerNullableSerializer : NullableVersionedSerializer<MementoUserDataModelMarker, MementoUser>(
    dataClassName = "MementoUserDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedMementoUserNullable.serializer().nullable,
    currentDataClassVersion = 1u,
    migrations = mapOf(0u to MementoUserV0.serializer().nullable),
    mapToSelf = VersionedSerializationGeneratedMementoUserNullable.Companion::fromOriginal
) {
    override fun upgrade(data: MementoUserDataModelMarker): MementoUser {
        // This uses the same MementoUserUpgrader as the non-null serializer, so both give the same
        // MementoUser for the same old value.
        return MementoUserUpgrader.upgrade(data)
    }
}
