/*
 * Wraps the generated companion's fromOriginal in a Function1 object that converts a
 * LocalStorageMap into its generated form.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalStorageMap

internal class LocalStorageMapDataModelMarkerFromOriginal(
    private val companion: VersionedSerializationGeneratedLocalStorageMap.Companion
) :
    Function1<LocalStorageMap, VersionedSerializationGeneratedLocalStorageMap> {
    /**
     * Forwards each call to the stored companion, with no state kept between calls.
     */
    override fun invoke(sourceObject: LocalStorageMap): VersionedSerializationGeneratedLocalStorageMap {
        return companion.fromOriginal(sourceObject)
    }
}
