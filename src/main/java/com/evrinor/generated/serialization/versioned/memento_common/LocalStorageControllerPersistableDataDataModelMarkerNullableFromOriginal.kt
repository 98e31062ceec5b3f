/*
 * Wraps the nullable generated companion's fromOriginal in a Function1 object over nullable
 * LocalStorageControllerPersistableData. This lets the conversion be passed as a plain function
 * value.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalStorageControllerPersistableData

internal class LocalStorageControllerPersistableDataDataModelMarkerNullableFromOriginal(
    private val companion: VersionedSerializationGeneratedLocalStorageControllerPersistableDataNullable.Companion
) :
    Function1<LocalStorageControllerPersistableData?,
            VersionedSerializationGeneratedLocalStorageControllerPersistableDataNullable?> {
    /**
     * A null source goes straight to the companion, whose fromOriginal decides the result for
     * null.
     */
    override fun invoke(sourceObject: LocalStorageControllerPersistableData?):
            VersionedSerializationGeneratedLocalStorageControllerPersistableDataNullable? {
        return companion.fromOriginal(sourceObject)
    }
}
