/*
 * Wraps the nullable generated companion's fromOriginal in a Function1 object over nullable
 * LocalStorageMap values.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalStorageMap

internal class LocalStorageMapDataModelMarkerNullableFromOriginal(
    private val companion: VersionedSerializationGeneratedLocalStorageMapNullable.Companion
) :
    Function1<LocalStorageMap?, VersionedSerializationGeneratedLocalStorageMapNullable?> {
    /**
     * Null input is passed through unchanged, so the companion decides what a null map becomes.
     */
    override fun invoke(sourceObject: LocalStorageMap?): VersionedSerializationGeneratedLocalStorageMapNullable? {
        return companion.fromOriginal(sourceObject)
    }
}
