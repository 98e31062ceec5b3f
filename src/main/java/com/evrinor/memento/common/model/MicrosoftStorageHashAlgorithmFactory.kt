/*
 * Serializable factory that builds a new MicrosoftHashAlgorithm for its stored hashType on every
 * provideAlgorithm call.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

@Serializable
class MicrosoftStorageHashAlgorithmFactory(private val hashType: MicrosoftHashType): StorageHashAlgorithmFactory {
    override fun provideAlgorithm(): StorageHashAlgorithm = MicrosoftHashAlgorithm(hashType)
}
