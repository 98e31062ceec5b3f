/*
 * English texts of account operations: a label and status lines for when the mementō account is
 * created, synchronized or updated on the server.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoUserSubMachineStrings : LocalizationDefinitions {
    open val operationsLabel = "Account"
    open val creatingUser = "Creating your mementō account"
    open val requestingSync = "Synchronizing your account"
    open val updatingSync = "Updating your account on the server"
}
