/*
 * Gathers the identity module's localized string sets behind one object, so callers reach each set
 * as IdentityStrings.x instead of naming a locale object such as IdentitySubMachineStringsEnUs.
 */
package com.evrinor.identity.common.localization

import com.evrinor.identity.common.localization.add_device.AddDeviceUseCaseExceptionStrings
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationCodeEntryScreenStrings
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationExceptionStrings

/**
 * The identity strings, each set resolved for the current global locale.
 */
object IdentityStrings {
    /**
     * A val declared with by stores nothing here: each read calls the delegate's getValue again,
     * so the set returned is whatever the delegate gives at the moment of reading, not a value
     * fixed when the object was first used.
     */
    val addDeviceUseCaseExceptionStrings: AddDeviceUseCaseExceptionStrings by AddDeviceUseCaseExceptionStringsDelegate
    val passwordlessRegistrationExceptionStrings: PasswordlessRegistrationExceptionStrings by PasswordlessRegistrationExceptionStringsDelegate
    val passwordlessRegistrationCodeEntryScreen: PasswordlessRegistrationCodeEntryScreenStrings by PasswordlessRegistrationCodeEntryScreenStringsDelegate
    val registerOrAddDeviceScreenStrings: RegisterOrAddDeviceScreenStrings by RegisterOrAddDeviceScreenStringsDelegate
    val identitySubmachineStrings: IdentitySubMachineStrings by SubMachineStringsDelegate
    val identityDrawablesString: IdentityDrawablesStrings by DrawablesStringsDelegate
}
