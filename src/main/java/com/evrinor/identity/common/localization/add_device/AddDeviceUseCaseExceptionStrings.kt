/*
 * Holds fixed English message texts for failures when adding a device, as plain properties of an
 * abstract LocalizationDefinitions implementation, plus one function that builds a message around
 * a numeric limit.
 */
package com.evrinor.identity.common.localization.add_device

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Every property and the function here are final by Kotlin default, so each subclass inherits
 * these exact texts and cannot override them.
 */
abstract class AddDeviceUseCaseExceptionStrings: LocalizationDefinitions {
    val storedKeyMismatchException: String = "Public key of device used to add new device doesn't mach the server side stored key"
    val userLockedOrBanned: String = "User is locked/banned"
    val deviceDoesntExist: String = "Device doesnt exist"
    val deviceChainMismatchException: String = "Identity chain mismatch between device that is trying to add new device and that device"
    val storedDeviceMismatchException: String = "Stored identity chain and chain from request don't match for adder device"
    val deviceIdMismatchException: String = "Device id in device identity chain and request don't match"
    val publicKeyMismatchException: String = "Public key in device identity chain and request don't match"
    val unexpectedIdentityListSizeException: String = "Unexpected adder/new link list size"
    val identityChainMismatchException: String = "Adder and new identity chains don't mach"
    val signatureMismatchException: String = "Adder is not the one who signed new device"
    val exchangePointDoesntExist: String = "Exchange point doesnt exist"

    /**
     * Interpolates the unsigned limit as decimal digits at the end of the text, so a limit of 5u
     * gives a message ending in ": 5".
     */
    fun deviceLimitReached(limit: UInt): String {
        return "You have reached maximum number of registered devices: $limit"
    }
}
