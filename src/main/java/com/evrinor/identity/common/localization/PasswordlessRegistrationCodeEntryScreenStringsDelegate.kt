/*
 * Delegate provider for the passwordless-registration code-entry screen strings: each property
 * declared with it receives its own LocaleLazy, whose lambda fetches this class's instance for the
 * active globalLocale.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocaleLazy
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.strings
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationCodeEntryScreenStrings

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

public object PasswordlessRegistrationCodeEntryScreenStringsDelegate : PropertyDelegateProvider<Any?, LocaleLazy<PasswordlessRegistrationCodeEntryScreenStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<PasswordlessRegistrationCodeEntryScreenStrings> {
        // An unregistered class or locale throws NullPointerException; a wrongly typed entry
        // throws ClassCastException.
        return LocaleLazy<PasswordlessRegistrationCodeEntryScreenStrings> {
            (strings.value.localizationMap[PasswordlessRegistrationCodeEntryScreenStrings::class]!![globalLocale.value]!! as PasswordlessRegistrationCodeEntryScreenStrings)
        }
    }
}
