/*
 * Wraps the nullable generated companion's fromOriginal in a Function1 object over nullable
 * CustomNameMap values.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.CustomNameMap

internal class CustomNameMapDataModelMarkerNullableFromOriginal(
    private val companion: VersionedSerializationGeneratedCustomNameMapNullable.Companion
) :
    Function1<CustomNameMap?, VersionedSerializationGeneratedCustomNameMapNullable?> {
    /**
     * A null source is passed on unchanged, so the companion decides what null yields.
     */
    override fun invoke(sourceObject: CustomNameMap?): VersionedSerializationGeneratedCustomNameMapNullable? {
        return companion.fromOriginal(sourceObject)
    }
}
