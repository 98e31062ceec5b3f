/*
 * Registers en_US implementations for six identity strings types in a StringLocalizationRegistry
 * subclass. These cover add-device errors, drawables, the sub-machine, the passwordless
 * registration code entry screen, passwordless registration errors and the register-or-add-device
 * screen. Entries run in alphabetical order of the type's simple name, and each call pairs an
 * interface type with its EnUs object.
 */
package com.evrinor.generated.localization.identity_common

import com.evrinor.common.localization.StringLocalizationRegistry
import com.evrinor.identity.common.localization.IdentityDrawablesStrings
import com.evrinor.identity.common.localization.IdentityDrawablesStringsEnUs
import com.evrinor.identity.common.localization.IdentitySubMachineStrings
import com.evrinor.identity.common.localization.IdentitySubMachineStringsEnUs
import com.evrinor.identity.common.localization.RegisterOrAddDeviceScreenStrings
import com.evrinor.identity.common.localization.RegisterOrAddDeviceScreenStringsEnUs
import com.evrinor.identity.common.localization.add_device.AddDeviceUseCaseExceptionStrings
import com.evrinor.identity.common.localization.add_device.AddDeviceUseCaseExceptionStringsEnUs
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationCodeEntryScreenStrings
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationCodeEntryScreenStringsEnUs
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationExceptionStrings
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationExceptionStringsEnUs
import com.evrinor.utils.locale.Locale

/**
 * Binds each identity strings class to its en_US object. All registration runs in init, so the
 * table is filled the first time this object is accessed.
 */
object IdentityCommonLocalizationRegistry : StringLocalizationRegistry() {
    init {
        // The add-device exception strings come from the add_device subpackage, while the
        // drawables, sub-machine and screen strings come from the package root.
        register(Locale("en_US"), AddDeviceUseCaseExceptionStrings::class, AddDeviceUseCaseExceptionStringsEnUs)
        register(Locale("en_US"), IdentityDrawablesStrings::class, IdentityDrawablesStringsEnUs)
        register(Locale("en_US"), IdentitySubMachineStrings::class, IdentitySubMachineStringsEnUs)
        // The passwordless_registration subpackage supplies two types, this screen and the
        // exceptions on the next line, and each needs its own registration.
        register(Locale("en_US"), PasswordlessRegistrationCodeEntryScreenStrings::class, PasswordlessRegistrationCodeEntryScreenStringsEnUs)
        register(Locale("en_US"), PasswordlessRegistrationExceptionStrings::class, PasswordlessRegistrationExceptionStringsEnUs)
        register(Locale("en_US"), RegisterOrAddDeviceScreenStrings::class, RegisterOrAddDeviceScreenStringsEnUs)
    }
}
