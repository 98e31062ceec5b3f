/*
 * Wraps the generated companion's fromOriginal in a Function1 object that turns
 * LocalStorageControllerPersistableData into its generated counterpart. This lets the conversion
 * be passed wherever a plain function value is expected.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalStorageControllerPersistableData

internal class LocalStorageControllerPersistableDataDataModelMarkerFromOriginal(
    private val companion: VersionedSerializationGeneratedLocalStorageControllerPersistableData.Companion
) :
    Function1<LocalStorageControllerPersistableData,
            VersionedSerializationGeneratedLocalStorageControllerPersistableData> {
    /**
     * Forwards each call directly to the companion given at construction.
     */
    override fun invoke(sourceObject: LocalStorageControllerPersistableData):
            VersionedSerializationGeneratedLocalStorageControllerPersistableData {
        return companion.fromOriginal(sourceObject)
    }
}
