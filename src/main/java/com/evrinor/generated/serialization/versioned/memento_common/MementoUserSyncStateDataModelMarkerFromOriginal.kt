/*
 * Wraps the generated companion's fromOriginal in a Function1 object that converts a
 * MementoUserSyncState into its generated counterpart.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.usecase.user.MementoUserSyncState

internal class MementoUserSyncStateDataModelMarkerFromOriginal(
    private val companion: VersionedSerializationGeneratedMementoUserSyncState.Companion
) :
    Function1<MementoUserSyncState, VersionedSerializationGeneratedMementoUserSyncState> {
    /**
     * Forwards each call to the stored companion, with no state kept between calls.
     */
    override fun invoke(sourceObject: MementoUserSyncState): VersionedSerializationGeneratedMementoUserSyncState {
        return companion.fromOriginal(sourceObject)
    }
}
