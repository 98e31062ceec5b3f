/*
 * Wraps the generated companion's fromOriginal in a Function1 object that converts a
 * RemoteStorageProviderMap into its generated form. This lets it be passed as a plain function
 * value.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.RemoteStorageProviderMap

internal class RemoteStorageProviderMapDataModelMarkerFromOriginal(
    private val companion: VersionedSerializationGeneratedRemoteStorageProviderMap.Companion
) :
    Function1<RemoteStorageProviderMap, VersionedSerializationGeneratedRemoteStorageProviderMap> {
    /**
     * Forwards each call directly to the companion given at construction.
     */
    override fun invoke(sourceObject: RemoteStorageProviderMap): VersionedSerializationGeneratedRemoteStorageProviderMap {
        return companion.fromOriginal(sourceObject)
    }
}
