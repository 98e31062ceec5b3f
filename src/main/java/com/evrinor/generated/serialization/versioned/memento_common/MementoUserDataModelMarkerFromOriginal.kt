/*
 * Wraps the generated companion's fromOriginal in a Function1 object that converts a MementoUser
 * into its generated form.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.model.MementoUser

internal class MementoUserDataModelMarkerFromOriginal(
    private val companion: VersionedSerializationGeneratedMementoUser.Companion
) :
    Function1<MementoUser, VersionedSerializationGeneratedMementoUser> {
    /**
     * Forwards each call directly to the stored companion.
     */
    override fun invoke(sourceObject: MementoUser): VersionedSerializationGeneratedMementoUser {
        return companion.fromOriginal(sourceObject)
    }
}
