/*
 * Serializable factory storing only a path; each provideAlgorithm call returns a new
 * FakeHashAlgorithm built from it.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

@Serializable
class FakeStorageHashAlgorithmFactory(
    val path: String
) : StorageHashAlgorithmFactory {
    override fun provideAlgorithm(): StorageHashAlgorithm {
        return FakeHashAlgorithm(path)
    }

}
