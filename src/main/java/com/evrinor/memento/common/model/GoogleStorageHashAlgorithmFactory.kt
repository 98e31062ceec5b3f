/*
 * Stateless serializable factory that returns a new GoogleHashAlgorithm on each call, so separate
 * hashing runs never share hasher state.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

@Serializable
object GoogleStorageHashAlgorithmFactory : StorageHashAlgorithmFactory {
    override fun provideAlgorithm(): StorageHashAlgorithm {
        return GoogleHashAlgorithm()
    }
}
