/*
 * Pairs a file hash with the serializable factory for its hashing algorithm.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

@Serializable
data class FileHashAndAlgorithm (
        val hash: MementoFileHash,
        val storageHashAlgorithmFactory: StorageHashAlgorithmFactory)
