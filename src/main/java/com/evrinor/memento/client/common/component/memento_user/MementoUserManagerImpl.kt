/*
 * Keeps the current user in a property delegated to MementoUserDelegateProvider, so every read and
 * write goes through the encrypting persistor rather than a plain field. A user counts as
 * registered exactly when that stored value is non-null.
 */
package com.evrinor.memento.client.common.component.memento_user

import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.generated.serialization.versioned.memento_common.MementoUserDataModelMarkerNullableSerializer
import com.evrinor.memento.common.model.MementoUser

class MementoUserManagerImpl(val persistor: EncryptionPersistor): MementoUserManager {

    // Stored encrypted through the persistor, null until a user is stored
    private var mementoUser: MementoUser? by MementoUserDelegateProvider(
        persistor,
        { null },
        specificSerializer = MementoUserDataModelMarkerNullableSerializer
    )

    override fun storeMementoUser(mementoUser: MementoUser) {
        this.mementoUser = mementoUser
    }

    override fun retrieveMementoUser(): MementoUser? {
        return mementoUser
    }

    override fun isMementoUserRegistered(): Boolean {
        return mementoUser != null
    }

    /**
     * First nulls the property through the delegate, then calls clearAllData on the same persistor
     * the delegate writes through.
     */
    override suspend fun reset() {
        mementoUser = null
        persistor.clearAllData()
    }
}
