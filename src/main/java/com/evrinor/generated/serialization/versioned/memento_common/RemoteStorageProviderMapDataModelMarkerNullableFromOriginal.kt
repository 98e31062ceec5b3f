/*
 * Wraps the nullable generated companion's fromOriginal in a Function1 object over nullable
 * RemoteStorageProviderMap values. This lets the conversion be passed where a function value is
 * expected.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.RemoteStorageProviderMap

internal class RemoteStorageProviderMapDataModelMarkerNullableFromOriginal(
    private val companion: VersionedSerializationGeneratedRemoteStorageProviderMapNullable.Companion
) :
    Function1<RemoteStorageProviderMap?, VersionedSerializationGeneratedRemoteStorageProviderMapNullable?>
     {
    /**
     * A null map is forwarded unchanged, leaving the companion to decide what null yields.
     */
    override fun invoke(sourceObject: RemoteStorageProviderMap?):
            VersionedSerializationGeneratedRemoteStorageProviderMapNullable? {
        return companion.fromOriginal(sourceObject)
    }
}
