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
}
