/*
 * Wraps the nullable generated companion's fromOriginal in a Function1 object over nullable
 * MementoUser values.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.model.MementoUser

internal class MementoUserDataModelMarkerNullableFromOriginal(
    private val companion: VersionedSerializationGeneratedMementoUserNullable.Companion
) :
    Function1<MementoUser?, VersionedSerializationGeneratedMementoUserNullable?> {
    /**
     * A null user is forwarded as is, and the companion decides the result.
     */
    override fun invoke(sourceObject: MementoUser?): VersionedSerializationGeneratedMementoUserNullable? {
        return companion.fromOriginal(sourceObject)
    }
}
