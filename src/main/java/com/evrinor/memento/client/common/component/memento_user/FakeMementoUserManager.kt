/*
 * Keeps the user in a plain in-memory field, so nothing is encrypted or persisted and the value
 * lasts only as long as this instance.
 */
package com.evrinor.memento.client.common.component.memento_user

import com.evrinor.memento.common.model.MementoUser

class FakeMementoUserManager : MementoUserManager {

    var mementoUser: MementoUser? = null

    override fun storeMementoUser(mementoUser: MementoUser) {
        this.mementoUser = mementoUser
    }

    override fun isMementoUserRegistered(): Boolean {
        return mementoUser != null
    }

    override fun retrieveMementoUser(): MementoUser? {
        return mementoUser
    }

    /**
     * Only clears the field; there is no persisted store to wipe.
     */
    override suspend fun reset() {
        mementoUser = null
    }
}
