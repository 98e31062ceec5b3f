package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * The labels of the identity operations shown on the progress card; the defaults are English.
 */
abstract class IdentitySubMachineStrings : LocalizationDefinitions {
    open val operationsLabel: String = "Devices"
    open val requestingCode: String = "Requesting a code"
    open val claimingCode: String = "Registering this device"
    open val exchangingInformation: String = "Exchanging device information"
    open val addingDevice: String = "Adding a device"
    open val removingDevice: String = "Removing a device"
    open val gettingAllDevices: String = "Getting your devices"
    open val modifyingDevice: String = "Renaming a device"
}
