/*
 * Hands out LocaleLazy delegates that read PasswordlessRegistrationExceptionStrings for
 * globalLocale from the shared strings map, one for each delegated property.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocaleLazy
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.strings
import com.evrinor.identity.common.localization.passwordless_registration.PasswordlessRegistrationExceptionStrings

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

public object PasswordlessRegistrationExceptionStringsDelegate : PropertyDelegateProvider<Any?, LocaleLazy<PasswordlessRegistrationExceptionStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<PasswordlessRegistrationExceptionStrings> {
        // Nested lookups, class then locale, are each forced with !! and then cast to the expected
        // type; a wrong entry fails at the cast.
        return LocaleLazy<PasswordlessRegistrationExceptionStrings> {
            (strings.value.localizationMap[PasswordlessRegistrationExceptionStrings::class]!![globalLocale.value]!! as PasswordlessRegistrationExceptionStrings)
        }
    }
}
