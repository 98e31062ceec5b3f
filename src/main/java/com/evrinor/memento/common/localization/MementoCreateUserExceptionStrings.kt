/*
 * Gives English messages for failures when creating or syncing a mementō user; as open vals, each
 * locale set inherits or overrides them.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Messages of the memento user creation and sync failures.
 */
abstract class MementoCreateUserExceptionStrings : LocalizationDefinitions {
    open val identityException = "Your identity could not be confirmed."
    open val userAlreadyExists = "A mementō user already exists for this account."
    open val userDoesntExist = "There is no mementō user for this account."
    open val noSyncState = "No synchronization state has been stored for this account yet."
}
