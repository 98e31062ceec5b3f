/*
 * Serializable pairing of a file item with optional metadata, null by default, and a loading flag.
 */
package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

@Serializable
data class FileItemMetadataResponse(
    val item: MementoFileItem,
    val metadata: FileItemMetadata? = null,
    val isLoading: Boolean,
)
