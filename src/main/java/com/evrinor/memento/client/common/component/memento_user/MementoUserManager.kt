/*
 * Contract for storing, reading, checking and clearing the current MementoUser; only reset
 * suspends.
 */
package com.evrinor.memento.client.common.component.memento_user

import com.evrinor.common.architecture.Component
import com.evrinor.memento.common.model.MementoUser

interface MementoUserManager: Component {
    fun storeMementoUser(mementoUser: MementoUser)
    fun retrieveMementoUser(): MementoUser?
    fun isMementoUserRegistered(): Boolean
    suspend fun reset()
}
