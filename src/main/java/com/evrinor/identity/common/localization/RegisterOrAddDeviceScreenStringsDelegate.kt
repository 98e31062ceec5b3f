/*
 * Lets properties delegate to RegisterOrAddDeviceScreenStrings for the active globalLocale;
 * provideDelegate returns a new LocaleLazy whose lambda looks the type up in the shared strings
 * map.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocaleLazy
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.strings

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

public object RegisterOrAddDeviceScreenStringsDelegate : PropertyDelegateProvider<Any?, LocaleLazy<RegisterOrAddDeviceScreenStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<RegisterOrAddDeviceScreenStrings> {
        // Fails with NullPointerException if either the class or the locale has no entry.
        return LocaleLazy<RegisterOrAddDeviceScreenStrings> {
            (strings.value.localizationMap[RegisterOrAddDeviceScreenStrings::class]!![globalLocale.value]!! as RegisterOrAddDeviceScreenStrings)
        }
    }
}
