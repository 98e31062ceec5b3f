/*
 * Wraps the nullable generated companion's fromOriginal in a Function1 object over nullable
 * MementoUserSyncState values. This lets the conversion be passed as a function value.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.usecase.user.MementoUserSyncState

internal class MementoUserSyncStateDataModelMarkerNullableFromOriginal(
    private val companion: VersionedSerializationGeneratedMementoUserSyncStateNullable.Companion
) :
    Function1<MementoUserSyncState?, VersionedSerializationGeneratedMementoUserSyncStateNullable?>
     {
    /**
     * A null state is handed on unchanged, so the companion's fromOriginal decides what null
     * yields.
     */
    override fun invoke(sourceObject: MementoUserSyncState?):
            VersionedSerializationGeneratedMementoUserSyncStateNullable? {
        return companion.fromOriginal(sourceObject)
    }
}
