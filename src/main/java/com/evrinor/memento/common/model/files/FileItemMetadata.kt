/*
 * Holds serializable file metadata: when a field is missing, name, path and type decode as null,
 * and timestamps decode as the earliest representable instant.
 */
package com.evrinor.memento.common.model.files

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Both timestamps are serialized as ISO 8601 text, and their DISTANT_PAST default keeps them
 * non-nullable for callers.
 */
@Serializable
data class FileItemMetadata(
    val name: String? = null,
    val path: String? = null,
    @Serializable(InstantIso8601Serializer::class)
    val dateCrated: Instant = Instant.DISTANT_PAST,
    @Serializable(InstantIso8601Serializer::class)
    val lastModified: Instant = Instant.DISTANT_PAST,
    val fileType: FileType? = null
) {
}
