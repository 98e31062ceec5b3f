/*
 * Serializes HashedData through its generated mirror at version 0. With no migrations there is
 * nothing older to convert.
 */
package com.evrinor.generated.serialization.versioned.evrinor_crypto

import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.crypto.ppe.hash.HashedDataDataModelMarker
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Versioned serializer for [HashedDataDataModelMarker]; HashedData is its only version.
 */
public object HashedDataDataModelMarkerSerializer : VersionedSerializer<HashedDataDataModelMarker, HashedData>(
    dataClassName = "HashedDataDataModelMarker",
    dataClassSerializer = VersionedSerializationGeneratedHashedData.serializer(),
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedHashedData.Companion::fromOriginal
) {
    override fun upgrade(data: HashedDataDataModelMarker): HashedData {
        // The when compiles only while HashedData is the sole subtype of the marker, so a new
        // version needs a branch here.
        return when (data) {
            is HashedData -> data
        }
    }
}
