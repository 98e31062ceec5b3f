/*
 * Nullable versioned serializer for HashedData at version 0 with no migrations, using the nullable
 * mirror's serializer and its fromOriginal, which maps null to null.
 */
package com.evrinor.generated.serialization.versioned.evrinor_crypto

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.crypto.ppe.hash.HashedDataDataModelMarker
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Nullable versioned serializer for [HashedDataDataModelMarker]; HashedData is its only version.
 */
public object HashedDataDataModelMarkerNullableSerializer : NullableVersionedSerializer<HashedDataDataModelMarker, HashedData>(
    dataClassName = "HashedDataDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedHashedDataNullable.serializer().nullable,
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedHashedDataNullable.Companion::fromOriginal
) {
    override fun upgrade(data: HashedDataDataModelMarker): HashedData {
        // Exhaustive without else, so HashedData must stay the marker's only subtype or this
        // branch list must grow.
        return when (data) {
            is HashedData -> data
        }
    }
}
