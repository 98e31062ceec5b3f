/*
 * Builds a LocaleLazy for each delegated property, yielding the IdentitySubMachineStrings instance
 * mapped for the current globalLocale in the shared strings map.
 */
package com.evrinor.identity.common.localization

import com.evrinor.common.localization.LocaleLazy
import com.evrinor.common.localization.globalLocale
import com.evrinor.common.localization.strings

import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

public object SubMachineStringsDelegate : PropertyDelegateProvider<Any?, LocaleLazy<IdentitySubMachineStrings>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): LocaleLazy<IdentitySubMachineStrings> {
        // A class or locale absent from the map makes the !! throw NullPointerException.
        return LocaleLazy<IdentitySubMachineStrings> {
            (strings.value.localizationMap[IdentitySubMachineStrings::class]!![globalLocale.value]!! as IdentitySubMachineStrings)
        }
    }
}
