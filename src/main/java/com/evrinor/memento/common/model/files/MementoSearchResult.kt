/*
 * Describes one search hit by where it sits and its parent location, carrying a suspend function
 * that builds the full MementoFileItem only when called.
 */
package com.evrinor.memento.common.model.files

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * lastTouched may be null and is written as ISO-8601 text; the equality generated for this data
 * class also compares the conversion lambda.
 */
@Serializable
data class MementoSearchResult(
    val name: String,
    val resultLocation: MementoFileLocation,
    val parentLocation: MementoFileLocation,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastTouched: Instant?,
    val isFolder: Boolean,
    val isShared: Boolean,
    val convertToMementoFileItem: suspend ()->MementoFileItem
)
