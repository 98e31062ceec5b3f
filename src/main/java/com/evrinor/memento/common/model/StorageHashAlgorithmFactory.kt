/*
 * Serializable factory contract that supplies StorageHashAlgorithm instances on request.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface StorageHashAlgorithmFactory {
    fun provideAlgorithm(): StorageHashAlgorithm
}
