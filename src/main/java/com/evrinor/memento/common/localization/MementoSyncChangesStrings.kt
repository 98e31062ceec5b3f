package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Texts of the storage changes another device of the user made.
 */
abstract class MementoSyncChangesStrings : LocalizationDefinitions {
    open val changeItemTitle = "Change"
    open val authorizationItemTitle = "Authorization needed"
    /**
     * Appended directly to accountAdded, so it starts with a space.
     */
    open val authorizationNeeded = " Please authorize mementō to use it on this device."
    open val authorize = "Authorize"
    open val checkBrowser = "Please continue in your web browser."
    open val noChanges = "Your other devices changed no storages."
    open fun accountAdded(providerName: String, accountName: String) = "$providerName account $accountName was added."
    open fun accountRemoved(providerName: String, accountName: String) = "$providerName account $accountName was removed."
}
