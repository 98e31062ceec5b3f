/*
 * Serializable factory that hands out a fresh, independent Dropbox hash algorithm on each call.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

@Serializable
class DropboxHashAlgorithmFactory : StorageHashAlgorithmFactory {
    override fun provideAlgorithm(): StorageHashAlgorithm {
        return DropboxHashAlgorithm()
    }
}
