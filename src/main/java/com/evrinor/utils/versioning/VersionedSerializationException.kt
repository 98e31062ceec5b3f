package com.evrinor.utils.versioning

import kotlinx.serialization.SerializationException

sealed class VersionedSerializationException(message: String) : SerializationException(message) {
    /**
     * The data carries a version that this build has no serializer for (usually written by a
     * newer build).
     */
    class UnsupportedVersionException(val dataClassName: String, val version: UInt) :
        VersionedSerializationException("$dataClassName has no serializer for version $version")
}
