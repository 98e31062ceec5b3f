/*
 * Holds the default English texts for the welcome screen, where the user adds a storage account,
 * and for the dialog shown when there are more storages than the subscription allows. Texts that
 * need a name or count are functions, and all members are open for locale overrides.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoAddRemoteStorageStrings : LocalizationDefinitions {
    open val title = "Welcome to mementō"
    open val subtitle = "We'll help you find where you lost that damn file"
    open val instructions = "Let's get you started. Choose which account you'd like to add first. You can drag the list below to see more options."
    open val addGdrive = "Add Google Drive account"
    open val addOneDrive = "Add OneDrive account"
    open val addDropbox = "Add Dropbox account"
    open val addLocalDrive = "Add local storage"
    open fun alreadyPresent(storageName: String) = "Storage already present: $storageName"
    open fun accountLimitReached(limit: UInt) = "Account limit reached. (Limit: $limit)"
    open val storagesLimitTitle = "Too many storages"
    /**
     * The limit is a UInt and is written out as a plain decimal number, for example "allows 2
     * remote storages".
     */
    open fun storagesLimitExplanation(subscriptionName: String, limit: UInt) =
        "Your $subscriptionName subscription allows $limit remote storages. Uncheck the storages you want to remove."
    open fun removeStorages(count: UInt) = "Remove $count storages"
}
