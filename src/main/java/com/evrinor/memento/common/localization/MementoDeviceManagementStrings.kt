/*
 * Holds the English texts of the device list and of the dialog shown when the subscription's
 * device limit is reached.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoDeviceManagementStrings : LocalizationDefinitions {
    open val title = "Devices"
    open val manageDevices = "Manage devices"
    open val explanation = "These are the devices linked to your account. A removed device loses access to your mementō account."
    open val retrievingDevices = "Retrieving devices"
    open val couldntRetrieveDevices = "Devices could not be retrieved."
    open val thisDevice = "This device"
    open val deviceTypeComputer = "Computer"
    open val deviceTypeSmartphone = "Smartphone"
    open val limitTitle = "Device limit reached"
    /**
     * For subscriptionName "Basic", limit 3 and numberToRemove 2, this reads "Your Basic
     * subscription allows 3 devices. Uncheck 2 of them to remove them from your account."
     */
    open fun limitExplanation(subscriptionName: String, limit: UInt, numberToRemove: UInt) =
        "Your $subscriptionName subscription allows $limit devices. Uncheck $numberToRemove of them to remove them from your account."
    open fun uncheckMore(numberToRemove: UInt) = "Please uncheck at least $numberToRemove devices."
    open val removeDevices = "Remove unchecked devices"
}
