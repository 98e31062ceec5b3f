/*
 * Defines a serializable record that pairs a source file item with a destination folder and name,
 * plus a byte position and an optional hash algorithm.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.StorageHashAlgorithm
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

/**
 * The kotlinx annotation generates a serializer for all five fields; sourceHashAlgorithm may be
 * null, and the unsigned lastByteTransferred cannot hold a negative count.
 */
@Serializable
data class ResumableTransfer (
    val sourceHashAlgorithm: StorageHashAlgorithm?,
    val lastByteTransferred: ULong,
    val sourceFileItem: MementoFileItem,
    val destinationFolder: MementoFolder,
    val destinationName: String,
)
